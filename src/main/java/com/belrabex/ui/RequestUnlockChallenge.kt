package com.belrabex.ui

import com.belrabex.data.PairedPc
import com.belrabex.network.BelraBexTransportClient
import com.belrabex.network.ChallengeSession

/** Requests a fresh challenge from the PC before an unlock is signed. */
internal suspend fun MainActivity.requestUnlockChallenge(pc: PairedPc): ChallengeSession =
    BelraBexTransportClient.requestChallenge(
        context = this,
        pc = pc,
        deviceId = deviceId
    )
