/*
 * Event carrying a path, name, artist, url and numeric id, each stored exactly as passed, with no
 * null checks.
 */
package sj.im.iron.data.event;

public class DownLrcEvent {
    public String path;
    public String name;
    public String artist;
    public String url;
    public long id;
    public DownLrcEvent(String path, String name, String artist, String url  , long id){
        this.path = path;
        this.name = name;
        this.artist = artist;
        this.url = url;
        this.id = id;
    }
}
