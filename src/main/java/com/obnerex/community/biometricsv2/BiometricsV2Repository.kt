/*
 * Reads and writes two fields of the shared GlobalData store: the device's biometrics v2
 * enrollment status and a count of enrollment dialogs shown. The readers return flows that emit
 * again on each stored change. The writers go through updateData, so each write starts from the
 * latest stored copy.
 */
package com.obnerex.community.biometricsv2

import androidx.datastore.core.DataStore
import com.obnerex.community.proto.GlobalData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The biometrics v2 enrollment of the device, and how often its dialog was shown. */
class BiometricsV2Repository(private val globalData: DataStore<GlobalData>) {
    fun biometricsV2EnrollmentStatus(): Flow<GlobalData.BiometricsV2EnrollmentStatus> =
        globalData.data.map { it.biometricsV2EnrollmentStatus }

    /**
     * This waits for the first stored value and compares it once, so the answer does not follow
     * later changes.
     */
    suspend fun isEnrolled() = biometricsV2EnrollmentStatus().first() == GlobalData.BiometricsV2EnrollmentStatus.ENROLLED

    /** The enrollment dialog is shown at most [MAX_ENROLLMENT_DIALOGS] times. */
    fun shouldShowEnrollmentDialog(): Flow<Boolean> =
        globalData.data.map { it.biometricsV2EnrollmentDialogCount < MAX_ENROLLMENT_DIALOGS }

    suspend fun persistBiometricsV2Enrollment(status: GlobalData.BiometricsV2EnrollmentStatus) {
        globalData.updateData { it.toBuilder().setBiometricsV2EnrollmentStatus(status).build() }
    }

    suspend fun incrementEnrollmentDialogCounter() {
        // The read and the rewrite happen in one transform, so increments are not lost. After the
        // third call, shouldShowEnrollmentDialog emits false.
        globalData.updateData {
            it.toBuilder().setBiometricsV2EnrollmentDialogCount(it.biometricsV2EnrollmentDialogCount + 1).build()
        }
    }

    private companion object {
        const val MAX_ENROLLMENT_DIALOGS = 3
    }
}
