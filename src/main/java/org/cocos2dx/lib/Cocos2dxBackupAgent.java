/*
 * Backs up and restores one string kept in an app file through the Android backup service.
 * onCreate fixes the file location; onBackup reads the string under the shared storage lock and
 * sends it as one entity only when no earlier state exists or the saved copy differs. onRestore
 * writes a received entity back into the file under the same lock. Both paths end by writing a
 * state file holding the agent version and the current string, which the next onBackup compares
 * against.
 */
package org.cocos2dx.lib;

import com.soltador.u3dplugin.LoginDataStorage;
import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Cocos2dxBackupAgent extends BackupAgent {

	static final String APP_DATA_KEY = "alldata";
	static final int AGENT_VERSION = 1;
	String mData = "";
	File mDataFile;

	@Override
	public void onCreate() {
        mDataFile = new File(getFilesDir(),LoginDataStorage.getWritableFileName());
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		//put last data in mData
		synchronized (LoginDataStorage.sDataLock) {
			try (RandomAccessFile file = new RandomAccessFile(mDataFile,"r")) {
				// readUTF expects the 2-byte length prefix that writeUTF produces, so the file
				// must hold exactly that form; if the file does not exist, opening it throws out
				// of onBackup.
				mData = file.readUTF();	
			}
		}
				
		//if oldState == null ,first calling
		boolean backupData = oldState == null;

		if(!backupData) 
			backupData = compareStateFile(oldState);

		if(backupData) {
			ByteArrayOutputStream bufStream = new ByteArrayOutputStream();  
			DataOutputStream outWriter = new DataOutputStream(bufStream);  
			// The entity payload is the writeUTF form, so "abc" becomes 5 bytes: a 2-byte length
			// of 3, then the three characters.
			outWriter.writeUTF(mData);  

			Log.d("Login","onBackup write, length: "+mData.length());

			byte[] buffer = bufStream.toByteArray();
			int len = buffer.length;
			data.writeEntityHeader(APP_DATA_KEY,len);
			data.writeEntityData(buffer,len);
		}

		// Written even when nothing was sent, so the next comparison sees the current string.
		writeStateFile(newState);
	}
	
	boolean compareStateFile(ParcelFileDescriptor oldState) {
		boolean backupData = true;

		FileInputStream instream = new FileInputStream(oldState.getFileDescriptor());
		DataInputStream in = new DataInputStream(instream);

		try {
			// Any read failure, such as an empty or differently shaped state file, leaves
			// backupData true and forces a backup.
			int stateVersion = in.readInt();
			if(stateVersion <= AGENT_VERSION){
				String lastData = in.readUTF();
				if(lastData.equals(mData))
					backupData = false;
			}
		} catch (IOException e) {
		}

		return backupData;
	}

	void writeStateFile(ParcelFileDescriptor stateFile) throws IOException {
		FileOutputStream outstream = new FileOutputStream(stateFile.getFileDescriptor());
		DataOutputStream out = new DataOutputStream(outstream);

		out.writeInt(AGENT_VERSION);
		out.writeUTF(mData);
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		while (data.readNextHeader()) {
			String key = data.getKey();
			int dataSize = data.getDataSize();
			
			if(APP_DATA_KEY.equals(key)){
				byte[] dataBuf = new byte[dataSize];
				data.readEntityData(dataBuf, 0, dataSize);

				ByteArrayInputStream baStream = new ByteArrayInputStream(dataBuf);
				DataInputStream in = new DataInputStream(baStream);  

				mData = in.readUTF();

				Log.d("Login","onRestore read, length: "+mData.length());
				
				synchronized (LoginDataStorage.sDataLock) {
					try (RandomAccessFile file = new RandomAccessFile(mDataFile,"rw")) {
						// Truncating first stops trailing bytes of a longer earlier file from
						// staying behind the new string.
						file.setLength(0);
						file.writeUTF(mData);
					}
				}
				
			} else {
				// Entities with other keys must still be skipped so readNextHeader can move on to
				// the next one.
				data.skipEntityData();
			}
		}

		writeStateFile(newState);
	}

}
