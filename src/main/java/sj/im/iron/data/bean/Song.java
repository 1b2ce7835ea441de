/*
 * Song holder with public name, singer and url strings.
 */
package sj.im.iron.data.bean;

public class Song {
    public String name;
    public String singer;
    public String url;
}
