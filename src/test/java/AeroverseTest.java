/*
 * Walks the Aeroverse feed: the post list, one post's page, and Back to the same list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AeroverseTest {
    @Test
    public void postsAndOnePost() throws Exception {
        Phone.start();
        Phone.pick("Aeroverse");
        Phone.await("Aeroverse");
        assertTrue(Phone.text(), Phone.text().startsWith("First snow in the village today, the children built a snowman by the school.\nWho still"));
        // List rows begin with the post's text, so a prefix picks one; its page then shows author
        // and time, a blank line, and the full text.
        Phone.pick("Who still");
        Phone.await("Aeroverse");
        assertEquals("Marek, yesterday\n\nWho still has a 300 series phone? Mine still lasts a week on one charge.", Phone.text());
        Phone.press("Back");
        Phone.await("Aeroverse");
        assertTrue(Phone.text(), Phone.text().startsWith("First snow"));
    }
}
