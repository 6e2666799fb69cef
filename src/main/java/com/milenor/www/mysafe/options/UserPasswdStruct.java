/*
 * Carries one saved password record as plain fields with getters and setters. The three strings
 * start empty, passtype starts at zero, and nothing is validated or derived.
 */
package com.milenor.www.mysafe.options;

// One safe password saved on the server, with its hint question and answer.
public class UserPasswdStruct {

    private String passwd;
    private int passtype;
    private String question;
    private String answer;

    /**
     * Empty defaults let readers use the strings before any setter runs, but a setter given null
     * still stores null.
     */
    public UserPasswdStruct() {
        passwd = "";
        question = "";
        answer = "";
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public int getPasstype() {
        return passtype;
    }

    public void setPasstype(int passtype) {
        this.passtype = passtype;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
