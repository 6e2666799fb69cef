/*
 * Shared singleton that holds the vault file lists of this device and of another device, compares
 * them by file name and date, and keeps the result. It also holds a separate sync list, a start
 * flag, and the current password and token. Callers fill the two lists with addLocalArchive and
 * addOtherArchive, then call comparePhoneAndOther to rebuild compareArchivesMap. clearAll resets
 * every field, while clearSyncArchivesMap resets only the sync list and the start flag.
 */
package com.milenor.www.mysafe.sync;

import com.milenor.www.mysafe.commonUtils.ArchivesStruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ArchivesCompareList {
    //比较两台设备保险箱文件的结果标定
    public static final int COMPARE_EQUAL = 0;
    public static final int COMPARE_ONLY_OTHER = 1;
    public static final int COMPARE_ONLY_THIS = 2;
    public static final int COMPARE_NEW_OTHER = 3;
    public static final int COMPARE_NEW_THIS = 4;

    public static final int OPER_NO_SYNC = 0;
    public static final int OPER_OTHER_TO_THIS = 1;
    public static final int OPER_THIS_TO_OTHER = 2;
    private List<ArchivesStruct> thisPhoneArchivesLists;
    private List<ArchivesStruct> otherArchivesLists;
    private List<ArchiveCompareStruct> compareArchivesMap;
    /**
     * Handed out by getSyncArchivesMap and emptied, together with the start flag, by
     * clearSyncArchivesMap.
     */
    private List<ArchiveCompareStruct> syncArchivesMap;
    private String nowPassword;
    private String nowToken;
    private boolean startSyncArchives;

    private static ArchivesCompareList instance;

    /**
     * Each list is wrapped with Collections.synchronizedList, so each single list call is done
     * under that list's lock.
     */
    private ArchivesCompareList() {
        this.thisPhoneArchivesLists = Collections.synchronizedList(new ArrayList<ArchivesStruct>());
        this.otherArchivesLists = Collections.synchronizedList(new ArrayList<ArchivesStruct>());
        this.compareArchivesMap = Collections.synchronizedList(new ArrayList<ArchiveCompareStruct>());
        this.syncArchivesMap = Collections.synchronizedList(new ArrayList<ArchiveCompareStruct>());
        this.nowPassword = "";
        this.nowToken = "";
        startSyncArchives = false;
    }

    public void clearAll() {
        this.thisPhoneArchivesLists.clear();
        this.otherArchivesLists.clear();
        this.compareArchivesMap.clear();
        this.syncArchivesMap.clear();
        this.nowPassword = "";
        this.nowToken = "";
        this.startSyncArchives = false;
    }

    public void clearSyncArchivesMap() {
        this.syncArchivesMap.clear();
        this.startSyncArchives = false;
    }

    //确认当前两台设备间保险箱内不同的文件情况
    public void comparePhoneAndOther() {
        // The result is rebuilt from scratch on every call. The first pass walks the other
        // device's files and looks each one up by name in the local list: a later date gives
        // NEW_OTHER, an earlier date gives NEW_THIS, the same date gives EQUAL, and no match gives
        // ONLY_OTHER.
        compareArchivesMap.clear();
        List<ArchivesStruct> tmpArchivesLists = otherArchivesLists;
        for (int i = 0; i < tmpArchivesLists.size(); i++) {
            ArchivesStruct as = tmpArchivesLists.get(i);
            ArchiveCompareStruct compareStruct;
            String fileName = as.getArchivesFile();
            int index = findArchiveByFileName(fileName, false);
            if (index >= 0) {
                int compareState;
                if (as.getArchivesDate().after(thisPhoneArchivesLists.get(index).getArchivesDate())) {
                    compareState = COMPARE_NEW_OTHER;
                } else if (as.getArchivesDate().before(thisPhoneArchivesLists.get(index).getArchivesDate())) {
                    compareState = COMPARE_NEW_THIS;
                } else {
                    compareState = COMPARE_EQUAL;
                }
                compareStruct = new ArchiveCompareStruct();
                compareStruct.setFileName(fileName);
                compareStruct.setCompareState(compareState);
                compareArchivesMap.add(compareStruct);
            } else {
                compareStruct = new ArchiveCompareStruct();
                compareStruct.setFileName(fileName);
                compareStruct.setCompareState(COMPARE_ONLY_OTHER);
                compareArchivesMap.add(compareStruct);
            }
        }
        tmpArchivesLists = thisPhoneArchivesLists;
        // The second pass adds only local names not already in the result, so a file on both sides
        // appears once. For example, with other = {a newer, b} and local = {a, c}, the result is a
        // NEW_OTHER, b ONLY_OTHER, c ONLY_THIS.
        for (int i = 0; i < tmpArchivesLists.size(); i++) {
            ArchivesStruct as = tmpArchivesLists.get(i);
            ArchiveCompareStruct compareStruct;
            String fileName = as.getArchivesFile();
            //findInCompareMap 用来确认比较结果列表中是否已存在指定文件名
            //如果不存在该文件的话，那么这个文件是一个只存在于本地的文件
            if (!findInCompareMap(fileName)) {
                compareStruct = new ArchiveCompareStruct();
                compareStruct.setFileName(fileName);
                compareStruct.setCompareState(COMPARE_ONLY_THIS);
                compareArchivesMap.add(compareStruct);
            }
        }
    }

    /**
     * Linear scan by exact name, so the second pass costs the local count times the result size.
     */
    private boolean findInCompareMap(String fileName) {
        for (int i = 0; i < compareArchivesMap.size(); i++) {
            if (fileName.equals(compareArchivesMap.get(i).getFileName())) {
                return true;
            }
        }
        return false;
    }

    //本机与对方的文件之 位置定位
    @SuppressWarnings("UnusedReturnValue")
    public int findArchiveByFileName(String fileName, boolean referToOtherList) {
        //对于一个列表来说，在列表中查找对应文件名称的文件
        if (referToOtherList) {
            // true searches the other device's list and false searches the local one. index rises
            // in step with i, so it equals the position of the first match; -1 is returned for no
            // match or an empty list.
            int index = -1;
            for (int i = 0; i < otherArchivesLists.size(); i++) {
                index +=1;
                ArchivesStruct as = otherArchivesLists.get(i);
                if (fileName.equals(as.getArchivesFile())) {
                    return index;
                }
            }
        } else {
            int index = -1;
            for (int i = 0; i < thisPhoneArchivesLists.size(); i++) {
                index +=1;
                ArchivesStruct as = thisPhoneArchivesLists.get(i);
                if (fileName.equals(as.getArchivesFile())) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Changed only by the setter and reset to false by clearAll and clearSyncArchivesMap.
     */
    public boolean isStartSyncArchives() {
        return startSyncArchives;
    }

    public void setStartSyncArchives(boolean startSyncArchives) {
        this.startSyncArchives = startSyncArchives;
    }

    public void addOtherArchive(ArchivesStruct as) {
        this.otherArchivesLists.add(as);
    }

    public void addLocalArchive(ArchivesStruct as) {
        this.thisPhoneArchivesLists.add(as);
    }

    /**
     * These getters return the stored lists themselves, so changes made by callers change this
     * object's state.
     */
    public List<ArchivesStruct> getThisPhoneArchivesLists() {
        return thisPhoneArchivesLists;
    }

    public List<ArchivesStruct> getOtherArchivesLists() {
        return otherArchivesLists;
    }

    public List<ArchiveCompareStruct> getCompareArchivesMap() {
        return compareArchivesMap;
    }

    public List<ArchiveCompareStruct> getSyncArchivesMap() {
        return syncArchivesMap;
    }

    public String getNowPassword() {
        return nowPassword;
    }

    public void setNowPassword(String nowPassword) {
        this.nowPassword = nowPassword;
    }

    public String getNowToken() {
        return nowToken;
    }

    public void setNowToken(String nowToken) {
        this.nowToken = nowToken;
    }

    /**
     * Created on the first call and reused afterwards, so every screen shares the same lists.
     */
    public static ArchivesCompareList getInstance() {
        if (instance == null) {
            instance = new ArchivesCompareList();
        }
        return instance;
    }
}
