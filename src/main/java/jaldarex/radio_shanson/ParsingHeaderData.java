package jaldarex.radio_shanson;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the stream's ICY title: asks for metadata, skips icy-metaint bytes of audio, reads the
 * length byte and the block, and splits StreamTitle='Artist - Title' at the first " - ".
 * The bytes are read as ISO-8859-1; the caller turns them back into UTF-8.
 */
public class ParsingHeaderData {

    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';", Pattern.DOTALL);

    public static class TrackData {
        public String artist = "";
        public String title = "";
    }

    public TrackData getTrackDetails(URL streamUrl) {
        TrackData trackData = new TrackData();
        try {
            URLConnection connection = streamUrl.openConnection();
            // Without this header the server sends no metadata and no icy-metaint, so metaInt
            // stays 0.
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Reading the header opens the connection. It is 0 when the header is missing, and
            // then nothing is read.
            int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            DataInputStream in = new DataInputStream(connection.getInputStream());
            try {
                if (metaInt > 0) {
                    in.readFully(new byte[metaInt]);
                    // The length byte counts 16-byte units: 3 means 48 bytes, and 0 means an empty
                    // block with no title.
                    byte[] block = new byte[in.readUnsignedByte() * 16];
                    in.readFully(block);
                    // ISO-8859-1 maps each byte to one char, so the caller can recover the bytes
                    // unchanged.
                    Matcher matcher = STREAM_TITLE.matcher(new String(block, StandardCharsets.ISO_8859_1));
                    if (matcher.find()) {
                        String streamTitle = matcher.group(1);
                        // Splits at the first " - " only: "A - B - C" gives the artist "A" and the
                        // title "B - C".
                        int dash = streamTitle.indexOf(" - ");
                        trackData.artist = dash < 0 ? streamTitle.trim() : streamTitle.substring(0, dash).trim();
                        trackData.title = dash < 0 ? "" : streamTitle.substring(dash + 3).trim();
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Any failure returns empty artist and title, never null.
        return trackData;
    }
}
