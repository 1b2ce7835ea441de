/*
 * Event carrying the same path, name, artist, url and id as DownLrcEvent, plus an isPush flag that
 * the constructor receives as push.
 */
package sj.im.iron.data.event;

public class SingEvent {
    public String path;
    public String name;
    public String artist;
    public String url;
    public long id;
    public boolean isPush;
    public  SingEvent( String path, String name, String artist, String url, long id, boolean push){
        this.path = path;
        this.name = name;
        this.artist = artist;
        this.url = url;
        this.id = id;
        this.isPush = push;
    }
}
