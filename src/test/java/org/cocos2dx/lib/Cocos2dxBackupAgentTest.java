/*
 * Checks Cocos2dxBackupAgent against the login data file named by LoginDataStorage in the files
 * directory. A backup writes that file as one entity keyed alldata, and a restore writes it back.
 * A backup passes nothing on when the data is unchanged since the previous pass's state file, and
 * it throws when the data file is missing. The data is written and read as a single writeUTF
 * string.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.*;

import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import com.soltador.u3dplugin.LoginDataStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxBackupAgentTest {
    private Cocos2dxBackupAgent agent;
    private File dataFile;
    /**
     * Counts state files so each pass gets a new name: state1, state2 and so on.
     */
    private int states;

    @Before
    public void setUp() {
        agent = Robolectric.setupBackupAgent(Cocos2dxBackupAgent.class);
        dataFile = new File(agent.getFilesDir(), LoginDataStorage.getWritableFileName());
    }

    private void writeData(String text) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(dataFile, "rw")) {
            // Truncates first so that a shorter string leaves none of the old bytes behind.
            f.setLength(0);
            f.writeUTF(text);
        }
    }

    private String readData() throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(dataFile, "r")) {
            return f.readUTF();
        }
    }

    /** A new state file for the next pass (Android hands one to each backup and restore). */
    private File newState() {
        return new File(agent.getFilesDir(), "state" + (++states));
    }

    private static ParcelFileDescriptor open(File f) throws IOException {
        // Read-write with create, so the agent can read an old state file and write a new one.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }

    /** One backup pass: the entities written, with oldState the last pass's state file (null: first backup). */
    private List<BackupDataEntity> backup(File oldState, File newState) throws IOException {
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        // The old state is null on the first backup.
        agent.onBackup(oldState == null ? null : open(oldState), out, open(newState));
        return ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities();
    }

    @Test
    public void backsUpAndRestoresTheLoginDataFile() throws IOException {
        writeData("device-1");
        List<BackupDataEntity> saved = backup(null, newState());
        assertEquals(1, saved.size());
        assertEquals("alldata", saved.get(0).key());

        assertTrue(dataFile.delete());
        // The restore receives an unrelated entity before alldata, for app version 1; only alldata
        // is written back to the file.
        agent.onRestore(BackupDataInputBuilder.newBuilder()
                .addEntity(BackupDataEntity.create("other", "x")).addEntity(saved.get(0)).build(), 1, open(newState()));
        assertEquals("device-1", readData());
    }

    @Test
    public void backsUpOnlyChangedDataAndNeedsTheDataFile() throws IOException {
        // With no data file the backup throws FileNotFoundException.
        try {
            backup(null, newState());
            fail("backed up a missing data file");
        } catch (FileNotFoundException expected) {
        }

        writeData("device-1");
        File first = newState();
        backup(null, first);
        File second = newState();
        // Unchanged data since the first state gives no entity; after a change, one entity is
        // written.
        assertTrue(backup(first, second).isEmpty());
        writeData("device-2");
        assertEquals(1, backup(second, newState()).size());
    }
}
