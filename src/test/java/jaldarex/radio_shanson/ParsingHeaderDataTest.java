/*
 * Checks ParsingHeaderData.getTrackDetails against a fresh StandInServer per test, using the
 * server's adjustable stream title and its plain track files.
 */
package jaldarex.radio_shanson;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.StandInServer;

/** The stream title reader against the stand-in's stream. */
public class ParsingHeaderDataTest {

    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    private ParsingHeaderData.TrackData read(String path) throws Exception {
        // A new parser is built for each read, so no state carries from one call to the next.
        return new ParsingHeaderData().getTrackDetails(new URL(server.url() + path));
    }

    @Test
    public void titleIsSplitAtTheFirstDash() throws Exception {
        // Only the first dash splits the title: "Band - Song - Live" gives the artist "Band" and
        // the title "Song - Live".
        server.setTitle("Band - Song - Live");
        ParsingHeaderData.TrackData track = read("/radio");
        assertEquals("Band", track.artist);
        assertEquals("Song - Live", track.title);
    }

    @Test
    public void cyrillicTitleComesBackAsItsUtf8Bytes() throws Exception {
        server.setTitle("Михаил Круг - Кольщик");
        ParsingHeaderData.TrackData track = read("/radio");
        // The parser decodes the metadata bytes as ISO-8859-1, so re-encoding them as ISO-8859-1
        // and decoding as UTF-8 restores the Cyrillic text.
        assertEquals("Михаил Круг", new String(track.artist.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        assertEquals("Кольщик", new String(track.title.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
    }

    @Test
    public void streamWithoutMetadataGivesEmptyArtistAndTitle() throws Exception {
        // A plain track file carries no stream title, and both fields come back as empty strings
        // rather than null.
        ParsingHeaderData.TrackData track = read("/tracks/track1.mp3");
        assertEquals("", track.artist);
        assertEquals("", track.title);
    }
}
