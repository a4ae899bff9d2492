/*
 * Both arrays are filled once during class initialization, and any result state not assigned below
 * keeps the default 0.
 */
package app.whatsapp.result;

import com.gallavio.whatsapp.backup.BackupResultState;
import com.gallavio.whatsapp.restore.RestoreResultState;

// Ordinal lookup tables for switches over the backup and restore result states.
public final class ResultStateMap {
    /**
     * Sized from values() so every backup state ordinal is a valid index; Completed maps to 1,
     * Error to 2 and MessagesBackupNotPresent to 3.
     */
    public static final int[] $SwitchMap$com$gallavio$whatsapp$backup$BackupResultState = new int[BackupResultState.values().length];
    public static final int[] $SwitchMap$com$gallavio$whatsapp$restore$RestoreResultState;

    static {
        $SwitchMap$com$gallavio$whatsapp$backup$BackupResultState[BackupResultState.Completed.ordinal()] = 1;
        $SwitchMap$com$gallavio$whatsapp$backup$BackupResultState[BackupResultState.Error.ordinal()] = 2;
        $SwitchMap$com$gallavio$whatsapp$backup$BackupResultState[BackupResultState.MessagesBackupNotPresent.ordinal()] = 3;
        // Sized from its own enum, so restore Completed is 1 and Error is 2 whatever the order of
        // either enum's constants.
        $SwitchMap$com$gallavio$whatsapp$restore$RestoreResultState = new int[RestoreResultState.values().length];
        $SwitchMap$com$gallavio$whatsapp$restore$RestoreResultState[RestoreResultState.Completed.ordinal()] = 1;
        $SwitchMap$com$gallavio$whatsapp$restore$RestoreResultState[RestoreResultState.Error.ordinal()] = 2;
    }
}
