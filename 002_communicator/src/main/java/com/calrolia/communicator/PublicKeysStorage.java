/*
 * Keeps public keys as one <ip>.pem file per address in a certs folder under the installation
 * directory, mirrored by an in-memory list. init must run first to create the folder and load
 * existing files. All public store methods are synchronized on the instance, and records are
 * handed out as copies. Adding a key writes its file, and updating by an address list deletes the
 * files for addresses no longer listed.
 */
package com.calrolia.communicator;

import com.calrolia.util.CLSDefines;
import com.calrolia.util.CLSUtils;
import com.calrolia.util.logging.GLog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class PublicKeysStorage {
    /**
     * Equality and hash use only ip, so indexOf and contains match any record with the same
     * address, whatever its key.
     */
    public static class Record{
        public String ip;
        public String key;

        Record(String ip, String key) {
            this.ip = ip;
            this.key = key;
        }

        @Override
        public boolean equals(Object o) {
            if(!(o instanceof Record)) return false;
            if(this.ip.equals(((Record) o).ip)) return true;
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(ip);
        }
    }
    private final File storageFolder = new File(CLSDefines.INSTALLATION_DIRECTORY, "certs");
    private final FileFilter storageFileFilter = new FileFilter() {
        public boolean accept(File file) {
            return file.getName().toLowerCase().endsWith(".pem");
        }};
    private List<Record> pkStorage;

    public synchronized void init(){
        if(!storageFolder.exists()){
            storageFolder.mkdir();
        }
        pkStorage = loadKeys();
        GLog.logDiag("PKS: inited");
    }

    public synchronized Record getRecordByIp(String ip){
        // A probe record with an empty key finds the stored one by ip alone.
        int index = pkStorage.indexOf(new Record(ip, ""));
        if(index < 0){
            return null;
        }
        Record rec = pkStorage.get(index);
        return new Record(rec.ip, rec.key);
    }

    public synchronized List<Record> getRecords(){
        List<Record> recordCopy = new ArrayList<>();
        for(Record rec : pkStorage){
            recordCopy.add(new Record(rec.ip, rec.key));
        }
        return recordCopy;
    }

    public synchronized void addKey(String ip, String key){
        if(ip == null || ip.length() <= 0){
            return;
        }
        updateKey(new Record(ip, key));
    }

    public synchronized void updateStorageByIpList(List<String> IpList){
        List<Record> records = new ArrayList<Record>();
        for(String ip : IpList) {
            records.add(new Record(ip, ""));
        }
        updateStorageByRecords(records);
    }

    private void updateStorageByRecords(List<Record> records){
        for(Record rec : records){
            updateKey(rec);
        }

        for(Iterator<Record> iter = pkStorage.listIterator(); iter.hasNext(); ){
            Record pkRecord = iter.next();
            if(!records.contains(pkRecord)){
                File pkFile = createPkFileFromIP(pkRecord.ip);
                if(!pkFile.delete()){
                    GLog.logError("Can't remove file '%s'", pkFile.getAbsolutePath());
                }
                GLog.logDiag("PKS: removed '%s'", pkRecord.ip);
                // The entry is dropped even when the file could not be deleted.
                iter.remove();
            }
        }
    }

    /**
     * Empty keys and unchanged keys are skipped. A changed key rewrites the file and replaces the
     * old entry, which moves it to the end of the list.
     */
    private void updateKey(Record record){
        if(record.key.isEmpty()) {
            return;
        }

        int index = pkStorage.indexOf(record);
        if(index >= 0) {
            if(record.key.equals(pkStorage.get(index).key)){
                return;
            }
            pkStorage.remove(index);
        }

        CLSUtils.writeStringToFile(createPkFileFromIP(record.ip), record.key);
        pkStorage.add(record);
        GLog.logDiag("PKS: updated by '%s.pem'", record.ip);
    }

    private List<Record> loadKeys(){
        List<Record> records = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable, which gives an empty
        // store; files with empty content are skipped by loadKey.
        File[] pkFiles = storageFolder.listFiles(storageFileFilter);
        if(pkFiles == null){
            return records;
        }

        for(File pkFile : pkFiles){
            Record rec = loadKey(pkFile);
            if(rec == null){
                continue;
            }
            records.add(rec);
            GLog.logDiag("PKS: loaded '%s'", pkFile.getName());
        }

        return records;
    }

    private Record loadKey(File pkFile){
        String key = CLSUtils.readFileToString(pkFile);
        if(key == null || key.isEmpty()){
            return null;
        }

        return new Record(pkFileNameToIP(pkFile.getName()), key);
    }

    // Strips the ".pem" extension
    private String pkFileNameToIP(String pkFileName){
        // The filter guarantees a .pem suffix in any letter case, so A.PEM maps to A.
        if(pkFileName.length() < 4){
            return pkFileName;
        }
        return pkFileName.substring(0, pkFileName.length() - 4);
    }

    private File createPkFileFromIP(String ip){
        return new File(storageFolder, ip + ".pem");
    }
}
