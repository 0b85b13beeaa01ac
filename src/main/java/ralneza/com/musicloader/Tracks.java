/*
 * Holds one search result: stream URL with client id, artwork URL or the text "null", title, and
 * length in milliseconds.
 */
package ralneza.com.musicloader;

public class Tracks {
    public String streamUrl;
    public String img;
    public String title;
    public int duration;

    public Tracks(String streamUrl, String img, String title, int duration) {
        this.streamUrl = streamUrl;
        this.img = img;
        this.title = title;
        this.duration = duration;
    }

}
