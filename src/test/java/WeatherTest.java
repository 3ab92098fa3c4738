/*
 * Checks the city search, the forecast page for a picked city, and that the city is remembered for
 * the next visit.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WeatherTest {
    @Test
    public void cityPickAndForecast() throws Exception {
        Phone.start();
        Phone.pick("Weather");
        Phone.await("Your city");
        Phone.type("   ");                        // a blank name is ignored
        assertEquals("Your city", Phone.screen().getTitle());
        // The backend matches names containing the text, ignoring case, so 'o' finds four cities,
        // listed in the data file's order.
        Phone.type("o");
        Phone.await("Pick your city");
        assertEquals("Krakow, Poland\nNairobi, Kenya\nLagos, Nigeria\nSão Paulo, Brazil\n", Phone.text());
        Phone.pick("Nairobi");
        Phone.await("Nairobi");
        assertEquals("24 C\nPartly cloudy\nFeels like 25 C\nHigh 27 / low 15 C\nWind 12 km/h\n\n"
                + "Tue: Showers, 26 / 15 C\nWed: Sunny, 28 / 16 C\nThu: Thunderstorms, 25 / 15 C\n\nData: Open-Meteo.com", Phone.text());
        Phone.press("Back");                      // the saved city is used next time
        Phone.await("AshaRevive");
        Phone.pick("Weather");
        Phone.await("Nairobi");
    }
}
