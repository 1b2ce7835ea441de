/*
 * Plain holder: title, nick and an int content type.
 */
package sj.im.iron.data.bean;

public class NotifityBean {
    public String title;
    public String nick;
    public int contentType;

}
