/*
 * Holds one entry of the comparison between this device's vault files and another device's: the
 * file name, the comparison state and the chosen sync operation. The numeric codes match the
 * COMPARE_ and OPER_ constants in ArchivesCompareList.
 */
package com.milenor.www.mysafe.sync;

//对两台设备的保险箱文件比较结构
class ArchiveCompareStruct {
    private String fileName = "";
    private int compareState = 0;   // 0:两方都有且相同 1:只有对方有 2:只有本设备有 3:两方都有且对方比本设备更新 4:两方都有且本设备比较新
    private int syncOperation = -1; //-1:尚未按比较结果设定(视同0) 0:不进行同步 1:将另一方的文件拷贝到本设备 2:将本设备的文件拷贝到另一方

    public int getSyncOperation() {
        return syncOperation;
    }

    public void setSyncOperation(int syncOperation) {
        this.syncOperation = syncOperation;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getCompareState() {
        return compareState;
    }

    public void setCompareState(int compareState) {
        this.compareState = compareState;
    }
}
