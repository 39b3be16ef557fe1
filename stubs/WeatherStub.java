/*
 * WeatherStub: our stand-in for the outside web services the app calls - city search, weather
 * by location code and by position, reverse geocoding, time zones, radar/satellite images and
 * the download servers for weather icon sets, widget backgrounds and clock styles.
 * Every answer is computed from the request and the city table (stubs/cities.csv, or the file
 * named by the system property weatherstub.cities); nothing is canned.
 * The app reaches it through the JVM settings http.proxyHost=127.0.0.1, http.proxyPort=<port>:
 * each request then carries the full URL and is answered by host and path; anything else is 404.
 * The request line is read as it comes: the app puts location codes such as EUR|FR|PARIS into its
 * URLs with a raw "|", which the JDK's HttpServer refuses (400), so this is a small socket server.
 * Every image served is a plain placeholder: one solid shape in a colour that tells it apart.
 * Pure JDK, Java 17. On its own: java stubs/WeatherStub.java [port]   (default 8099)
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class WeatherStub {
	static {
		System.setProperty("java.awt.headless", "true");
	}

	/** One row of the city table; the code is in the app's form REGION|COUNTRYCODE|..., e.g. EUR|DE|BERLIN. */
	record City(String name, String state, String code, double lat, double lon, ZoneId zone) {
		String cc() {
			return code.split("\\|")[1];
		}

		String country() { // the app's codes name the United Kingdom UK
			return new Locale("", cc().equals("UK") ? "GB" : cc()).getDisplayCountry(Locale.ENGLISH);
		}
	}

	record Reply(String type, byte[] body) {
	}

	/** Weather of one half day (day or night), in metric units. */
	static final class Part {
		int row, dir, uv, storm;
		double hi, lo, wind, gust, rain, snow;
	}

	private static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	private static final String[] DIRS = "N NNE NE ENE E ESE SE SSE S SSW SW WSW W WNW NW NNW".split(" ");
	// day icon, night icon, day text, night text (icon codes as the app's drawables i01..i44)
	private static final String[][] SKY = {
		{"01", "33", "Sunny", "Clear"}, {"02", "34", "Mostly sunny", "Mostly clear"},
		{"03", "35", "Partly sunny", "Partly cloudy"}, {"04", "36", "Intermittent clouds", "Intermittent clouds"},
		{"06", "38", "Mostly cloudy", "Mostly cloudy"}, {"07", "38", "Cloudy", "Cloudy"},
		{"14", "39", "Partly sunny w/ showers", "Partly cloudy w/ showers"}, {"12", "40", "Showers", "Showers"},
		{"18", "40", "Rain", "Rain"}, {"17", "41", "Partly sunny w/ t-storms", "Partly cloudy w/ t-storms"},
		{"15", "42", "Thunderstorms", "Thunderstorms"}, {"21", "43", "Partly sunny w/ flurries", "Mostly cloudy w/ flurries"},
		{"22", "44", "Snow", "Snow"}};
	// downloads: a few sets, backgrounds and clock styles, told apart by colour
	private static final Map<String, Integer> COLORS = Map.of("blue", 0x2F6FD0, "amber", 0xE89A1C, "mono", 0x8C8C8C,
			"ocean", 0x1F5F8B, "forest", 0x2E7D32, "slate", 0x455A64, "white", 0xF0F0F0, "red", 0xE53935, "green", 0x43A047);
	private static final String[] ICON_SETS = {"blue", "amber", "mono"}, BACKGROUNDS = {"ocean", "forest", "slate"},
			CLOCKS = {"white", "red", "green"}, SIZES = {"2x1", "4x1", "4x2"}, AUTHORS = {"Stub Art", "Jane Doe"};
	// icon codes by condition group, in the colours res/drawable gives them: sun, clouds, rain, storm, snow, ice, wind, night; else n/a
	private static final String[] GROUPS = {"1 2 3 4 5 30", "6 7 8 11 38", "12 13 14 18 39 40", "15 16 17 41 42", "19 20 21 22 23 43 44",
			"24 25 26 29 31", "32", "33 34 35 36 37"};
	private static final int[] GROUP_COLORS = {0xF5C518, 0x9E9E9E, 0x2F7FD8, 0x8E44AD, 0xE0F4FF, 0x5FD3E0, 0x3CB371, 0xF0E68C, 0xD32F2F};
	private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("h:mm a", Locale.US);

	private final List<City> cities;
	private final ServerSocket server;
	private final ExecutorService pool;

	private WeatherStub(List<City> cities, int port) throws IOException {
		this.cities = cities;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "WeatherStub");
			t.setDaemon(true);
			return t;
		});
		pool.execute(() -> {
			while (!server.isClosed())
				try {
					Socket s = server.accept();
					pool.execute(() -> handle(s));
				} catch (IOException e) {
					// closed by stop()
				}
		});
	}

	/** Starts the stub on 127.0.0.1:port (0 = a free port). */
	public static WeatherStub start(int port) {
		try {
			return new WeatherStub(loadCities(Path.of(System.getProperty("weatherstub.cities", "stubs/cities.csv"))), port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
		pool.shutdownNow();
	}

	public static void main(String[] args) throws InterruptedException {
		WeatherStub s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		System.out.println("WeatherStub on 127.0.0.1:" + s.port() + " (use it as the http proxy)");
		Thread.currentThread().join(); // its threads are daemons: serve until stopped
	}

	static List<City> loadCities(Path file) throws IOException {
		List<City> list = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			String[] f = line.split(",");
			if (f.length < 6 || line.startsWith("#") || f[0].equals("name"))
				continue;
			list.add(new City(f[0].trim(), f[1].trim(), f[2].trim(), Double.parseDouble(f[3]), Double.parseDouble(f[4]),
					ZoneId.of(f[5].trim())));
		}
		return list;
	}

	// ---- HTTP ----

	/** One request a connection: "GET http://host/path?query HTTP/1.1" as a proxy gets it (or a path and a Host header). */
	private void handle(Socket socket) {
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			// The request method is never checked and no body is read, so any method is answered
			// like a GET, unlike the real services.
			String[] line = String.valueOf(in.readLine()).split(" ");
			String host = "", header;
			while ((header = in.readLine()) != null && !header.isEmpty())
				if (header.toLowerCase(Locale.ROOT).startsWith("host:"))
					host = header.substring(5).trim();
			Matcher u = Pattern.compile("(?:http://([^/?]*))?([^?]*)(?:\\?(.*))?").matcher(line.length > 1 ? line[1] : "");
			u.matches();
			int status = 200;
			Reply r;
			try {
				r = route((u.group(1) != null ? u.group(1) : host).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT), u.group(2), query(u.group(3)));
				if (r == null) {
					status = 404;
					r = new Reply("text/plain", ("not found: " + line[line.length > 1 ? 1 : 0]).getBytes(StandardCharsets.UTF_8));
				}
			} catch (RuntimeException | IOException e) {
				status = 500;
				r = new Reply("text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8));
			}
			OutputStream out = socket.getOutputStream();
			// Every reply carries Connection: close and the socket is closed after a single
			// request, whereas a real HTTP/1.1 server normally keeps the connection open for
			// further requests.
			out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : status == 404 ? " Not Found" : " Internal Server Error")
					+ "\r\nContent-Type: " + r.type() + "\r\nContent-Length: " + r.body().length + "\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			out.write(r.body());
			out.flush();
		} catch (IOException e) {
			// the client went away
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			int i = kv.indexOf('=');
			String v = i < 0 ? "" : kv.substring(i + 1);
			// an unencoded UTF-8 byte arrives as one Latin-1 char: undo that before decoding
			if (v.chars().allMatch(c -> c < 256))
				v = new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			try {
				v = URLDecoder.decode(v, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				// keep it as it came
			}
			q.put((i < 0 ? kv : kv.substring(0, i)).toLowerCase(Locale.ROOT), v);
		}
		return q;
	}

	Reply route(String host, String path, Map<String, String> q) throws IOException {
		boolean metric = "1".equals(q.get("metric"));
		String[] m;
		switch (host + path) {
			case "www.accuweather.com/includes/ajax-functions/cityLookup.asp":
				return xml(cityLookup(q.getOrDefault("location", "")));
			case "forecastfox.accuweather.com/adcbin/forecastfox/weather_data.asp":
				City c = byCode(q.get("location"));
				return xml(c == null ? XML + "<error>unknown location code</error>" : weather(c, metric));
			case "thale.accu-weather.com/widget/thale/weather-data.asp":
				c = nearest(q.get("slat"), q.get("slon"));
				return xml(c == null ? XML + "<error>invalid position</error>" : weather(c, metric));
			// Only latlng is read. The real Google Geocoding API also requires a key parameter and
			// answers REQUEST_DENIED without one, which this stub never does.
			case "maps.googleapis.com/maps/api/geocode/xml":
				String[] ll = q.getOrDefault("latlng", "").split(",");
				return xml(geocode(ll.length == 2 ? nearest(ll[0], ll[1]) : null));
			// Only lat and lng are read. The real GeoNames web service also requires a username
			// parameter and refuses requests without it, which this stub never checks.
			case "api.geonames.org/timezone":
				return xml(timezone(nearest(q.get("lat"), q.get("lng"))));
			case "downloads.example/weather-icons/overview.xml":
				return xml(overview("weather-icons", ICON_SETS, ".zip"));
			case "files.example/clocks/overview.xml":
				return xml(overview("clockstyle", CLOCKS, ".zip"));
			default:
		}
		if ((host.equals("image.weather.com") || host.equals("i.imwx.com")) && (m = match("/.*?(\\w+)\\.(jpg|jpeg|gif|png)", path)) != null)
			return image(radar(path), m[2].startsWith("jp") ? "jpeg" : m[2]);
		if ((m = match("downloads\\.example/weather-icons/(\\w+?)(_preview\\.png|\\.zip)", host + path)) != null && has(ICON_SETS, m[1])) {
			int rgb = COLORS.get(m[1]);
			return m[2].endsWith(".zip") ? zip(m[1], "i", iconNames(), n -> weatherIcon(Integer.parseInt(n), rgb)) : image(shape(true, 0xFF000000 | rgb, 48, 48), "png");
		}
		if ((m = match("downloads\\.example/backgrounds/(\\w+)/(overview\\.xml|(\\w+?)_preview\\.png|medium/(\\w+)\\.png)", host + path)) != null && has(SIZES, m[1])) {
			int w = (m[1].charAt(0) - '0') * 80, h = (m[1].charAt(2) - '0') * 80;
			if (m[2].equals("overview.xml"))
				return xml(overview("background", BACKGROUNDS, ".png"));
			String name = m[3] != null ? m[3] : m[4];
			if (!has(BACKGROUNDS, name))
				return null;
			return image(shape(false, 0xFF000000 | COLORS.get(name), m[3] != null ? w / 2 : w, m[3] != null ? h / 2 : h), "png");
		}
		if ((m = match("files\\.example/clocks/((\\w+?)_preview\\.png|medium/(\\w+)\\.zip)", host + path)) != null) {
			if (m[2] != null && has(CLOCKS, m[2]))
				return image(shape(false, 0xFF000000 | COLORS.get(m[2]), 80, 32), "png");
			if (m[3] != null && has(CLOCKS, m[3])) {
				int rgb = COLORS.get(m[3]);
				return zip(m[3], "", clockNames(), n -> clockImage(n, rgb));
			}
		}
		return null;
	}

	private static String[] match(String regex, String s) {
		Matcher mt = Pattern.compile(regex).matcher(s);
		if (!mt.matches())
			return null;
		String[] g = new String[mt.groupCount() + 1];
		for (int i = 0; i < g.length; i++)
			g[i] = mt.group(i);
		return g;
	}

	private static boolean has(String[] a, String s) {
		return Arrays.asList(a).contains(s);
	}

	private static Reply xml(String s) {
		return new Reply("text/xml; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static String fold(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
	}

	// ---- cities ----

	/** "San" or "san fr" matches by name start; "Berlin, DE" also needs the country code or state/country start. */
	String cityLookup(String text) {
		String[] p = text.split(",", 2);
		StringBuilder sb = new StringBuilder(XML + "<adc_database><citylist>");
		for (City c : cities) {
			boolean ok = fold(p[0]).length() > 0 && fold(c.name()).startsWith(fold(p[0]));
			if (ok && p.length > 1 && fold(p[1]).length() > 0)
				ok = fold(p[1]).equals(fold(c.cc())) || fold(c.state()).startsWith(fold(p[1])) || fold(c.country()).startsWith(fold(p[1]));
			if (ok)
				sb.append("<location city=\"").append(esc(c.name())).append("\" state=\"").append(esc(c.state()))
						.append("\" location=\"").append(esc(c.code())).append("\"/>");
		}
		return sb.append("</citylist></adc_database>").toString();
	}

	City byCode(String code) {
		return cities.stream().filter(c -> c.code().equalsIgnoreCase(String.valueOf(code).trim())).findFirst().orElse(null);
	}

	City nearest(String lat, String lon) {
		try {
			double la = Math.toRadians(Double.parseDouble(lat.trim())), lo = Math.toRadians(Double.parseDouble(lon.trim()));
			if (Double.isNaN(la + lo))
				return null;
			return cities.stream().min(Comparator.comparingDouble(c -> Math.acos(Math.min(1, Math.sin(la) * Math.sin(Math.toRadians(c.lat()))
					+ Math.cos(la) * Math.cos(Math.toRadians(c.lat())) * Math.cos(lo - Math.toRadians(c.lon())))))).orElse(null);
		} catch (RuntimeException e) {
			return null;
		}
	}

	static String geocode(City c) {
		if (c == null)
			return XML + "<GeocodeResponse><status>INVALID_REQUEST</status></GeocodeResponse>";
		boolean us = c.cc().equals("US");
		return XML + "<GeocodeResponse><status>OK</status><result><type>locality</type><type>political</type>"
				+ "<formatted_address>" + esc(c.name() + ", " + (us ? c.state() + ", USA" : c.country())) + "</formatted_address>"
				+ component(c.name(), c.name(), "locality")
				+ (us ? component(c.state(), c.state(), "administrative_area_level_1") : "")
				+ component(c.country(), c.cc(), "country")
				+ "<geometry><location><lat>" + c.lat() + "</lat><lng>" + c.lon() + "</lng></location></geometry></result></GeocodeResponse>";
	}

	private static String component(String longName, String shortName, String type) {
		return "<address_component><long_name>" + esc(longName) + "</long_name><short_name>" + esc(shortName)
				+ "</short_name><type>" + type + "</type><type>political</type></address_component>";
	}

	static String timezone(City c) {
		if (c == null)
			return XML + "<geonames><status message=\"invalid lat/lng\" value=\"14\"/></geonames>";
		ZonedDateTime now = ZonedDateTime.now(c.zone());
		double raw = c.zone().getRules().getStandardOffset(now.toInstant()).getTotalSeconds() / 3600.0, dst = raw;
		for (int month = 1; month <= 12; month += 6) // summer time offset: the larger of January and July
			dst = Math.max(dst, c.zone().getRules().getOffset(now.withMonth(month).toInstant()).getTotalSeconds() / 3600.0);
		return XML + "<geonames><timezone><countryCode>" + c.cc() + "</countryCode><countryName>" + esc(c.country())
				+ "</countryName><lat>" + c.lat() + "</lat><lng>" + c.lon() + "</lng><timezoneId>" + c.zone().getId()
				+ "</timezoneId><dstOffset>" + dst + "</dstOffset><gmtOffset>" + raw + "</gmtOffset><rawOffset>" + raw
				+ "</rawOffset><time>" + now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) + "</time></timezone></geonames>";
	}

	// ---- weather ----

	/** Day and night weather of a city on a date: follows from city and date alone. */
	static Part[] parts(City c, LocalDate d) {
		Random r = new Random(c.code().hashCode() * 1_000_003L + d.toEpochDay());
		double al = Math.abs(c.lat()), season = Math.cos(2 * Math.PI * (d.getDayOfYear() - 200) / 365.25) * Math.signum(c.lat());
		double hi = 31 - 0.0065 * al * al + 0.2 * al * season + r.nextGaussian() * 2.5, lo = hi - 4 - r.nextInt(5);
		Part[] p = {new Part(), new Part()};
		for (int n = 0; n < 2; n++) {
			Part x = p[n];
			x.hi = n == 0 ? hi : (hi + lo) / 2;
			x.lo = lo;
			int sky = r.nextInt(6);
			boolean wet = r.nextInt(100) < 12 + sky * 9, cold = (n == 0 ? hi : lo) < 0.5;
			x.row = !wet ? sky : cold ? (sky < 4 ? 11 : 12) : hi > 20 && r.nextBoolean() ? (sky < 4 ? 9 : 10) : sky < 3 ? 6 : sky < 5 ? 7 : 8;
			x.wind = 4 + r.nextInt(22) + (wet ? 6 : 0);
			x.gust = x.wind * (1.3 + r.nextDouble() * 0.5);
			x.dir = r.nextInt(16);
			x.rain = wet && !cold ? 0.5 + r.nextInt(150) / 10.0 : 0;
			x.snow = wet && cold ? 0.5 + r.nextInt(80) / 10.0 : 0;
			x.storm = x.row == 9 || x.row == 10 ? 40 + r.nextInt(45) : wet && !cold ? r.nextInt(15) : 0;
			x.uv = n == 1 ? 0 : (int) Math.max(0, Math.min(10, Math.round((11 - al / 8) * (0.75 + 0.25 * season) * (1 - sky * 0.12))));
		}
		return p;
	}

	/** Sunrise and sunset (approximate solar position, refraction included). */
	static ZonedDateTime[] sun(City c, LocalDate d) {
		int n = d.getDayOfYear();
		double decl = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (n + 10) / 365.0)), phi = Math.toRadians(c.lat());
		double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(decl)) / (Math.cos(phi) * Math.cos(decl));
		double h = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH)))) / 15, b = 2 * Math.PI * (n - 81) / 364.0;
		double noon = 12 - c.lon() / 15 - (9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b)) / 60;
		ZonedDateTime utc = d.atStartOfDay(ZoneOffset.UTC);
		return new ZonedDateTime[] {utc.plusMinutes(Math.round((noon - h) * 60)).withZoneSameInstant(c.zone()),
				utc.plusMinutes(Math.round((noon + h) * 60)).withZoneSameInstant(c.zone())};
	}

	private static String num(double v, int decimals) {
		return String.format(Locale.ROOT, "%." + decimals + "f", v);
	}

	private static String offset(int seconds) {
		int m = Math.abs(seconds) / 60;
		return (seconds < 0 ? "-" : "") + m / 60 + ":" + String.format("%02d", m % 60);
	}

	/** The weather feed: units, local, currentconditions, planets, forecast days 1..9, airandpollen, radar. */
	static String weather(City c, boolean metric) {
		ZonedDateTime now = ZonedDateTime.now(c.zone());
		LocalDate today = now.toLocalDate();
		Part[] t = parts(c, today);
		ZonedDateTime[] sun = sun(c, today);
		boolean daylight = now.isAfter(sun[0]) && now.isBefore(sun[1]);
		boolean dst = c.zone().getRules().isDaylightSavings(now.toInstant());
		int std = c.zone().getRules().getStandardOffset(now.toInstant()).getTotalSeconds();
		double moonAge = ((today.toEpochDay() - 10962.76) % 29.530588 + 29.530588) % 29.530588;
		LocalTime moonRise = sun[0].toLocalTime().plusMinutes(Math.round(moonAge * 50.5));
		// the current hour, for current conditions (temperature curve, pressure trend)
		long hour = now.toEpochSecond() / 3600;
		Part cur = t[daylight ? 0 : 1];
		double temp = t[0].lo + (t[0].hi - t[0].lo) * Math.max(0, Math.sin(Math.PI * (now.getHour() - 6) / 14.0));
		double seedP = (c.code().hashCode() & 0xff) / 40.0;
		double pres = 1013 + 9 * Math.sin(hour / 29.0 + seedP) + 4 * Math.sin(hour / 11.0);
		double presBefore = 1013 + 9 * Math.sin((hour - 3) / 29.0 + seedP) + 4 * Math.sin((hour - 3) / 11.0);
		Random r = new Random(c.code().hashCode() + hour);
		int humidity = Math.min(98, 35 + r.nextInt(20) + (cur.row > 5 ? 25 : (cur.row > 3 ? 10 : 0)));

		StringBuilder s = new StringBuilder(XML + "<adc_database>");
		s.append(metric ? "<units><temp>C</temp><dist>km</dist><speed>m/s</speed><pres>mb</pres><prec>cm</prec></units>"
				: "<units><temp>F</temp><dist>mi</dist><speed>mph</speed><pres>in</pres><prec>in</prec></units>");
		s.append("<local><city>").append(esc(c.name())).append("</city><state>").append(esc(c.state())).append("</state><lat>")
				.append(c.lat()).append("</lat><lon>").append(c.lon()).append("</lon><time>").append(now.format(DateTimeFormatter.ofPattern("HH:mm")))
				.append("</time><timezone>").append(offset(std)).append("</timezone><gmtdiff daylightsavings=\"").append(dst ? 1 : 0).append("\">")
				.append(offset(now.getOffset().getTotalSeconds())).append("</gmtdiff><obsdaylight>").append(dst ? 1 : 0)
				.append("</obsdaylight><isdaylight>").append(dst ? 1 : 0).append("</isdaylight></local>");
		String[] sky = SKY[cur.row];
		s.append("<currentconditions daylight=\"").append(daylight ? "True" : "False").append("\">")
				.append("<url>http://www.accuweather.com/forecast.asp?loccode=").append(esc(c.code())).append("</url>")
				.append("<pressure state=\"").append(pres > presBefore + 0.5 ? "Rising" : pres < presBefore - 0.5 ? "Falling" : "Steady").append("\">")
				.append(metric ? num(pres, 0) : num(pres * 0.02953, 2)).append("</pressure>");
		el(s, "temperature", temp(temp, metric));
		el(s, "realfeel", temp(feel(temp, cur.wind), metric));
		el(s, "humidity", humidity + "%");
		el(s, "weathertext", sky[daylight ? 2 : 3]);
		el(s, "weathericon", sky[daylight ? 0 : 1]);
		el(s, "windgusts", speed(cur.gust, metric));
		el(s, "windspeed", speed(cur.wind, metric));
		el(s, "winddirection", DIRS[cur.dir]);
		el(s, "visibility", num((cur.rain + cur.snow > 0 ? 6 : 16 - cur.row) / (metric ? 1 : 1.609344), 0));
		el(s, "precip", rain(cur.rain / 12 + cur.snow, metric));
		el(s, "uvindex", String.valueOf(daylight ? t[0].uv : 0));
		el(s, "radurl", "http://i.imwx.com/web/radar/" + c.cc().toLowerCase(Locale.ROOT) + "_radar_plus_usen.jpg");
		s.append("</currentconditions>");
		s.append("<planets><sun rise=\"").append(sun[0].format(HM)).append("\" set=\"").append(sun[1].format(HM))
				.append("\"/><moon rise=\"").append(moonRise.format(HM)).append("\" set=\"").append(moonRise.plusMinutes(745).format(HM)).append("\"/></planets>");
		s.append("<forecast>");
		for (int i = 0; i < 9; i++) {
			LocalDate d = today.plusDays(i);
			ZonedDateTime[] ds = sun(c, d);
			s.append("<day number=\"").append(i + 1).append("\">");
			el(s, "obsdate", d.getMonthValue() + "/" + d.getDayOfMonth() + "/" + d.getYear());
			el(s, "daycode", d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US));
			el(s, "sunrise", ds[0].format(HM));
			el(s, "sunset", ds[1].format(HM));
			Part[] p = i == 0 ? t : parts(c, d);
			for (int n = 0; n < 2; n++) {
				Part x = p[n];
				String name = n == 0 ? "daytime" : "nighttime", text = SKY[x.row][2 + n];
				s.append('<').append(name).append('>');
				el(s, "txtshort", text);
				el(s, "txtlong", text + (text.contains(" w/ ") ? "" : " and " + feeling(n == 0 ? x.hi : x.lo)));
				el(s, "weathericon", SKY[x.row][n]);
				el(s, "hightemperature", temp(x.hi, metric));
				el(s, "lowtemperature", temp(x.lo, metric));
				el(s, "realfeelhigh", temp(feel(x.hi, x.wind), metric));
				el(s, "realfeellow", temp(feel(x.lo, x.wind), metric));
				el(s, "windspeed", speed(x.wind, metric));
				el(s, "winddirection", DIRS[x.dir]);
				el(s, "windgust", speed(x.gust, metric));
				el(s, "maxuv", String.valueOf(x.uv));
				el(s, "rainamount", rain(x.rain, metric));
				el(s, "snowamount", num(x.snow / (metric ? 1 : 2.54), 1));
				el(s, "precipamount", rain(x.rain + x.snow, metric));
				el(s, "tstormprob", String.valueOf(x.storm));
				s.append("</").append(name).append('>');
			}
			s.append("</day>");
		}
		s.append("</forecast>");
		// air and pollen for today: by season (hemisphere aware) and the day's weather
		int doy = (today.getDayOfYear() + (c.lat() < 0 ? 182 : 0)) % 366;
		Random a = new Random(c.code().hashCode() + today.toEpochDay() * 7);
		s.append("<airandpollen>");
		el(s, "tree", pollen(1500 * peak(doy, 110, 50) * a.nextDouble(), 15, 90, 1500));
		el(s, "weed", pollen(500 * peak(doy, 230, 40) * a.nextDouble(), 10, 50, 500));
		el(s, "grass", pollen(200 * peak(doy, 170, 45) * a.nextDouble(), 5, 20, 200));
		el(s, "mold", pollen(2000 + humidity * 60 * a.nextDouble() * 3, 6500, 13000, 50000));
		int aq = 15 + a.nextInt(60) + (t[0].wind < 10 ? 30 : 0);
		el(s, "airquality", (aq <= 50 ? "Good" : aq <= 100 ? "Moderate" : "Unhealthy") + " (" + aq + ")");
		s.append("</airandpollen>");
		el(s, "radar", "http://image.weather.com/images/sat/" + satellite(c) + "_600x405.jpg");
		el(s, "radarlarge", "http://image.weather.com/images/sat/" + satellite(c) + "_720x486.jpg");
		return s.append("</adc_database>").toString();
	}

	private static void el(StringBuilder s, String name, String value) {
		s.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
	}

	private static String temp(double c, boolean metric) {
		return String.valueOf(Math.round(metric ? c : c * 1.8 + 32));
	}

	private static double feel(double t, double windKmh) {
		return t < 10 ? t - windKmh / 8 : t > 24 ? t + (t - 24) * 0.4 : t;
	}

	/** Wind from km/h: m/s for metric (the app turns m/s into km/h), mph otherwise. */
	private static String speed(double kmh, boolean metric) {
		return metric ? num(kmh / 3.6, 1) : num(kmh / 1.609344, 0);
	}

	/** Precipitation from mm: cm for metric (the app turns cm into mm), inches otherwise. */
	private static String rain(double mm, boolean metric) {
		return num(mm / (metric ? 10 : 25.4), 2);
	}

	private static String feeling(double c) {
		return c > 30 ? "hot" : c > 22 ? "warm" : c > 12 ? "mild" : c > 4 ? "cool" : c > -5 ? "cold" : "very cold";
	}

	private static double peak(int doy, int center, int width) {
		double d = Math.min(Math.abs(doy - center), 365 - Math.abs(doy - center));
		return Math.exp(-d * d / (2.0 * width * width));
	}

	private static String pollen(double v, int moderate, int high, int veryHigh) {
		int n = (int) Math.round(v);
		return (n < moderate ? "Low" : n < high ? "Moderate" : n < veryHigh ? "High" : "Very High") + " (" + n + ")";
	}

	private static String satellite(City c) {
		switch (c.code().substring(0, 6)) {
			case "ASI|JP": return "japan_sat";
			case "ASI|IN": return "india_sat";
			case "OCN|NZ": return "new_zealsat";
			case "NAM|CA": return "canadasat";
			case "EUR|UK": return "uksat";
			default:
		}
		switch (c.code().substring(0, 3)) {
			case "EUR": return "europesat";
			case "ASI": return "asiasat";
			case "OCN": return "aussiesat";
			case "AFR": return "africasat";
			case "SAM": return "sasat";
			default: return "ussat";
		}
	}

	// ---- downloads ----

	/** overview.xml: <overview type="T"><item name author preview file/>...</overview>; preview and file are relative to the overview's folder. */
	static String overview(String type, String[] names, String ext) {
		StringBuilder s = new StringBuilder(XML + "<overview type=\"" + type + "\">");
		for (int i = 0; i < names.length; i++)
			s.append("<item name=\"").append(Character.toUpperCase(names[i].charAt(0))).append(names[i].substring(1))
					.append("\" author=\"").append(AUTHORS[i % 2]).append("\" preview=\"").append(names[i])
					.append("_preview.png\" file=\"").append(names[i]).append(ext).append("\"/>");
		return s.append("</overview>").toString();
	}

	private static List<String> iconNames() {
		List<String> l = new ArrayList<>();
		for (int i = 1; i <= 44; i++)
			l.add(String.format("%02d", i));
		l.add("99");
		return l;
	}

	private static List<String> clockNames() {
		List<String> l = new ArrayList<>();
		for (int i = 0; i <= 9; i++)
			l.add("digit" + i);
		l.addAll(List.of("digit0_inv", "digitsep", "digitam", "digitam_inv", "digitpm"));
		return l;
	}

	/** A zip holding the folder NAME/ with one PNG per image name (prefix + name + ".png"). */
	private static Reply zip(String folder, String prefix, List<String> names, java.util.function.Function<String, BufferedImage> draw) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bytes)) {
			z.putNextEntry(new ZipEntry(folder + "/"));
			z.closeEntry();
			for (String n : names) {
				z.putNextEntry(new ZipEntry(folder + "/" + prefix + n + ".png"));
				z.write(image(draw.apply(n), "png").body());
				z.closeEntry();
			}
		}
		return new Reply("application/zip", bytes.toByteArray());
	}

	private static Reply image(BufferedImage im, String format) throws IOException {
		if (!format.equals("png")) { // jpeg and gif: no alpha
			BufferedImage rgb = new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_INT_RGB);
			rgb.createGraphics().drawImage(im, 0, 0, null);
			im = rgb;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, format, out);
		return new Reply("image/" + format, out.toByteArray());
	}

	/** One solid shape filling a w x h picture: an oval or a rectangle, in the colour argb (alpha included). */
	static BufferedImage shape(boolean oval, int argb, int w, int h) {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(argb, true));
		if (oval)
			g.fillOval(0, 0, w, h);
		else
			g.fillRect(0, 0, w, h);
		return im;
	}

	/** The colour a blended with b by b's share t, opaque. */
	private static int mix(int a, int b, double t) {
		int c = 0xFF000000;
		for (int shift = 0; shift < 24; shift += 8)
			c |= (int) Math.round((a >> shift & 0xFF) * (1 - t) + (b >> shift & 0xFF) * t) << shift;
		return c;
	}

	/** A radar or satellite picture: one solid rectangle, a fifth of the size that the path names (else 120x80). */
	static BufferedImage radar(String path) {
		Matcher m = Pattern.compile("(\\d+)x(\\d+)").matcher(path);
		boolean sized = m.find();
		return shape(false, 0xFF1E4A78, sized ? Math.max(16, Integer.parseInt(m.group(1)) / 5) : 120, sized ? Math.max(16, Integer.parseInt(m.group(2)) / 5) : 80);
	}

	private static boolean in(String codes, int code) {
		return (" " + codes + " ").contains(" " + code + " ");
	}

	/** Weather icon iNN (64x64): one solid circle in its condition group's colour, in the set's own shade of it. */
	static BufferedImage weatherIcon(int code, int rgb) {
		int group = 0;
		while (group < GROUPS.length && !in(GROUPS[group], code))
			group++;
		return shape(true, mix(GROUP_COLORS[group], rgb, 0.35), 64, 64);
	}

	/**
	 * Clock images, one solid block each: digit0..9 (40x64), digitsep (16x64), digitam and digitpm (25x40), each in a hue of
	 * its own shaded towards the style's colour; digit0_inv and digitam_inv are faint ghosts of digit0 and digitam.
	 */
	static BufferedImage clockImage(String name, int rgb) {
		String base = name.replace("_inv", "");
		int i = base.equals("digitsep") ? 10 : base.equals("digitam") ? 11 : base.equals("digitpm") ? 12 : base.charAt(5) - '0';
		int argb = mix(Color.HSBtoRGB(i / 13f, 1, 1), rgb, 0.5) & (name.endsWith("_inv") ? 0x30FFFFFF : 0xFFFFFFFF);
		return shape(false, argb, i == 10 ? 16 : i > 10 ? 25 : 40, i > 10 ? 40 : 64);
	}
}
