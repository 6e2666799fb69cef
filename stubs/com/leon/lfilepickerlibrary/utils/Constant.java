// Stand-in for the LFilePicker library's com.leon.lfilepickerlibrary.utils.Constant: the result
// extra under which the picked absolute paths come back.
package com.leon.lfilepickerlibrary.utils;

public class Constant {

    public static final String RESULT_INFO = "paths";
}
