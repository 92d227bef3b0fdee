/*
 * Stand-in for the web services the reader app talks to, for local tests only:
 *  - the publisher's web services: issue list, covers, article files and their images,
 *    image sizes, purchase log and purchase restore (www/www2/media.publisher.example,
 *    www/www2.magazine.example, magazine-media.example);
 *  - the archive search service (eit.ebscohost.com) and the archive page/cover images
 *    served through media.publisher.example/nrd/ebsco.php;
 *  - the sign-in and subscription services: digital account login, account creation,
 *    print-subscriber checks (www.valredor.com, www.magazine.example over HTTPS,
 *    www.publisher.example); login, account creation and subscription take only a POST form;
 *  - the push service (push.example) and the web signup pages (media.magazine.example, also HTTPS);
 *  - a card-payment/billing stand-in behind api_register_subscription, which declines every
 *    payment unless acceptPayments(true) was called.
 * Answers are computed from the request and stubs/server/catalogue.txt (read relative to the
 * project root). Routing is by path only (case-insensitive, repeated slashes collapsed), so every
 * host name in stubs/hosts reaches the same handler. Images are one-colour PNGs whose colour is
 * derived from the item's key. JDK only.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    static { System.setProperty("java.awt.headless", "true"); }

    /** Secret the print-subscriber check hashes with; a test may change it. */
    public static volatile String printSalt = "SALT_PLACEHOLDER";
    static final String SHARED_SECRET = "SHARED_SECRET_PLACEHOLDER";
    static final String CATALOGUE = System.getProperty("standin.catalogue", "stubs/server/catalogue.txt");
    static final String KEYSTORE = System.getProperty("standin.keystore", "stubs/server.jks");
    static final char[] STOREPASS = "changeit".toCharArray();
    static final DateTimeFormatter BASIC = DateTimeFormatter.BASIC_ISO_DATE; // yyyyMMdd
    static final DateTimeFormatter US = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    private static volatile boolean acceptPayments;
    private static volatile boolean emptyArticles;
    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService pool;
    private static volatile Catalogue cat;
    private static final List<String> pushTokens = new CopyOnWriteArrayList<>();
    private static final List<String> purchases = new CopyOnWriteArrayList<>();
    private static final List<Map<String, String>> purchaseRecords = new CopyOnWriteArrayList<>();
    private static final Map<String, byte[]> images = new ConcurrentHashMap<>();

    private StandInServer() {}

    // ---------------------------------------------------------------- public API

    public static synchronized void start() {
        if (http != null) return;
        catalogue();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-worker");
            t.setDaemon(true);
            return t;
        });
        // The servers' dispatcher threads inherit the daemon flag of the thread that starts them.
        AtomicReference<Exception> failure = new AtomicReference<>();
        Thread starter = new Thread(() -> {
            try {
                InetAddress lo = InetAddress.getByName("127.0.0.1");
                http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
                https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                for (HttpServer s : new HttpServer[] {http, https}) {
                    s.createContext("/", StandInServer::handle);
                    s.setExecutor(pool);
                    s.start();
                }
            } catch (Exception e) {
                failure.set(e);
            }
        }, "standin-starter");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure.get() != null) {
            stop();
            throw new IllegalStateException("stand-in server could not start", failure.get());
        }
    }

    public static synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (pool != null) pool.shutdownNow();
        http = null;
        https = null;
        pool = null;
    }

    /** The billing stand-in declines every payment until a test turns acceptance on. */
    public static void acceptPayments(boolean accept) { acceptPayments = accept; }

    /** The issues' article files come back empty (200, no body) until a test turns this off. */
    public static void emptyArticles(boolean empty) { emptyArticles = empty; }

    /** Recorded push registrations, "deviceToken|deviceID". */
    public static List<String> pushTokens() { return List.copyOf(pushTokens); }

    /** Recorded purchase log calls, the raw query string of each. */
    public static List<String> purchases() { return List.copyOf(purchases); }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in server listening on 127.0.0.1:80 and :443");
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- catalogue

    record Art(String title, String author, int firstImage, int imageCount) {}
    record Issue(LocalDate date, String description, List<Art> articles) {
        String key() { return date.format(BASIC); }
        int imageCount() { return articles.stream().mapToInt(Art::imageCount).sum(); }
    }
    record Print(String number, String zip, String first, String last, String address1, String address2,
                 String city, String state, String country, String start, String end) {}
    record Archive(String id, LocalDate date, String title, String author, int pages, boolean pdf, String abs) {
        String plainAbstract() { return abs.replaceAll("</?i>", ""); }
        String pdfLink() {
            return "http://content.ebscohost.com/pdf18_21/pdf/nch/" + id + ".pdf?T=P&P=AN&K=" + id + "&db=nch";
        }
    }
    static final class Account {
        final String name, password, email;
        volatile String first, end;
        Account(String name, String password, String email, String first, String end) {
            this.name = name; this.password = password; this.email = email; this.first = first; this.end = end;
        }
    }
    record Catalogue(BigDecimal price, Map<String, Issue> issues, Map<String, Print> prints,
                     Map<String, Archive> archive, Map<String, Account> accounts) {}

    static Catalogue catalogue() {
        Catalogue c = cat;
        if (c != null) return c;
        synchronized (StandInServer.class) {
            if (cat == null) cat = load(Path.of(CATALOGUE));
            return cat;
        }
    }

    static Catalogue load(Path file) {
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read catalogue " + file.toAbsolutePath(), e);
        }
        BigDecimal price = null;
        Map<String, Issue> issues = new TreeMap<>(Comparator.reverseOrder()); // newest first
        Map<String, Print> prints = new LinkedHashMap<>();
        Map<String, Archive> archive = new LinkedHashMap<>();
        Map<String, Account> accounts = new ConcurrentHashMap<>();
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "price" -> price = new BigDecimal(f[1]);
                case "account" -> accounts.put(f[1].toLowerCase(Locale.ROOT), new Account(f[1], f[2], "", f[3], f[4]));
                case "print" -> prints.put(f[1], new Print(f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10], f[11]));
                case "archive" -> archive.put(f[1], new Archive(f[1], LocalDate.parse(f[2]), f[3], f[4],
                        Integer.parseInt(f[5]), f[6].equals("yes"), f[7]));
                case "issue" -> {
                    List<Art> arts = new ArrayList<>();
                    int image = 1;
                    for (int i = 3; i < f.length; i++) {
                        String[] ta = f[i].split("~", -1);
                        int n = (i - 3) % 2 == 0 ? 2 : 1; // 2 images for every other article
                        arts.add(new Art(ta[0], ta.length > 1 ? ta[1] : "", image, n));
                        image += n;
                    }
                    Issue is = new Issue(LocalDate.parse(f[1]), f[2], List.copyOf(arts));
                    issues.put(is.key(), is);
                }
                default -> throw new IllegalArgumentException("bad catalogue line: " + line);
            }
        }
        if (price == null) throw new IllegalArgumentException("catalogue has no price line");
        return new Catalogue(price, issues, prints, archive, accounts);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    record Reply(int status, String type, byte[] body) {}

    static Reply xml(String s) { return new Reply(200, "text/xml; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }
    static Reply text(String s) { return new Reply(200, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }
    static Reply html(String s) { return new Reply(200, "text/html; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }
    static Reply png(byte[] b) { return new Reply(200, "image/png", b); }
    static Reply error(int status, String msg) {
        return new Reply(status, "text/plain; charset=UTF-8", msg.getBytes(StandardCharsets.UTF_8));
    }
    static Reply notFound() { return error(404, "Not found\n"); }

    static void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/").toLowerCase(Locale.ROOT);
            r = POSTED.contains(path) && !ex.getRequestMethod().equals("POST") ? error(405, "Method not allowed: POST the form\n")
                : route(path, params(ex), ex.getRequestURI().getRawQuery());
        } catch (IllegalArgumentException e) {
            r = error(400, "Bad request: " + e.getMessage() + "\n");
        } catch (Exception e) {
            e.printStackTrace();
            r = error(500, "Internal error: " + e + "\n");
        }
        try (ex) {
            ex.getResponseHeaders().set("Content-Type", r.type());
            boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
            ex.sendResponseHeaders(r.status(), head || r.body().length == 0 ? -1 : r.body().length);
            if (!head) {
                try (OutputStream out = ex.getResponseBody()) { out.write(r.body()); }
            }
        }
    }

    /** Query parameters, plus form fields of a url-encoded POST body (the query wins). */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        decodeInto(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            if (type != null && type.contains("x-www-form-urlencoded")) decodeInto(new String(body, StandardCharsets.UTF_8), p);
        }
        return p;
    }

    static void decodeInto(String raw, Map<String, String> p) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            p.putIfAbsent(k, v);
        }
    }

    static final Pattern ARTICLE_IMAGE = Pattern.compile("/nrd/images/(\\d{8})/(\\d{1,4})\\.png");
    static final String SIGNUP = "/nrd/mobilesubscribe/pages/main";
    /** Services that take passwords or card data: only as a form in a POST body, never in the URL. */
    static final Set<String> POSTED = Set.of("/nrd/ios/login", "/nrd/ios/api_create_account", "/nrd/ios/api_register_subscription");

    static Reply route(String path, Map<String, String> q, String rawQuery) {
        switch (path) {
            case "/feed/iphone.php", "/nrd/iphone.php": return issueList();
            case "/nrd/image_size.php": return withIssue(q, is -> text(Integer.toString(imageBytes(is))));
            case "/nrd/pdf_information.php": return withIssue(q, is -> xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<issue><size>"
                    + imageBytes(is) + "</size><pages>" + is.articles().size() + "</pages></issue>\n"));
            case "/nrd/covers.php": return archiveCover(q) != null ? archiveCover(q) : withIssue(q, is -> "true".equals(q.get("small"))
                    ? png(image("cover/" + is.key(), 100, 133)) : png(image("cover/" + is.key(), 300, 400)));
            case "/nrd/iphone_articles.php": return emptyArticles ? text("") : withIssue(q, StandInServer::articles);
            case "/nrd/ios/logsinglepurchase.php": return logPurchase(q, rawQuery);
            case "/nrd/ios/restorepurchasedarticles.php": return restore(q);
            case "/nrd/ios/login": return login(q);
            case "/nrd/print_subscriber_check.php": return printCheck(q);
            case "/nrd/ios/api_create_account": return createAccount(q);
            case "/nrd/ios/api_validate_subscriber": return validateSubscriber(q);
            case "/nrd/ios/api_register_subscription": return registerSubscription(q);
            case "/services/searchservice.asmx/search": return search(q);
            case "/nrd/ebsco.php": return ebsco(q);
            case "/nrd/ios/push/adddevicetoken.php": return push(q);
            case SIGNUP, SIGNUP + "/", SIGNUP + "/index.php", SIGNUP + "/index.asp": return signupPage();
            case SIGNUP + "/errors.php": return errorsPage();
            case SIGNUP + "/jserrors.asp": return jsErrors(q);
            case SIGNUP + "/newsubs.asp": return newSubscription(q);
            case SIGNUP + "/thankyou.asp": return thankYou(q);
            default:
                Matcher m = ARTICLE_IMAGE.matcher(path);
                if (m.matches()) {
                    Issue is = catalogue().issues().get(m.group(1));
                    int n = Integer.parseInt(m.group(2));
                    if (is == null || n < 1 || n > is.imageCount()) return notFound();
                    return png(articleImage(is, n));
                }
                return notFound();
        }
    }

    interface IssueReply { Reply apply(Issue is); }

    static Reply withIssue(Map<String, String> q, IssueReply f) {
        Issue is = catalogue().issues().get(q.getOrDefault("issue", "").trim());
        return is == null ? notFound() : f.apply(is);
    }

    // ---------------------------------------------------------------- issues, covers, articles

    static Reply issueList() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<issues>\n");
        for (Issue is : catalogue().issues().values()) {
            Art cover = is.articles().get(0);
            sb.append("<issue><date>").append(is.date()).append("</date>")
              .append("<pdf_information>http://www.publisher.example/nrd/pdf_information.php?issue=").append(is.key()).append("</pdf_information>")
              .append("<image_size>http://www.publisher.example/nrd/image_size.php?issue=").append(is.key()).append("</image_size>")
              .append("<toc>1</toc><cover_story><title>").append(esc(cover.title())).append("</title>")
              .append("<description>").append(esc(is.description())).append("</description>")
              .append("<author>").append(esc(cover.author())).append("</author></cover_story></issue>\n");
        }
        return xml(sb.append("</issues>\n").toString());
    }

    static String imageUrl(Issue is, int n) {
        return "http://media.publisher.example/nrd/images/" + is.key() + "/" + n + ".png";
    }

    static byte[] articleImage(Issue is, int n) { return image("article/" + is.key() + "/" + n, 60, 40); }

    static int imageBytes(Issue is) {
        int total = 0;
        for (int n = 1; n <= is.imageCount(); n++) total += articleImage(is, n).length;
        return total;
    }

    static Reply articles(Issue is) {
        String longDate = is.date().format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.US));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<issue><articles>\n");
        int page = 1;
        for (Art a : is.articles()) {
            StringBuilder h = new StringBuilder("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"/>")
                .append("<style>body{font-family:Georgia,serif;font-size:110%;}</style></head><body>")
                .append("<h1>").append(esc(a.title())).append("</h1>");
            if (!a.author().isEmpty()) {
                h.append("<h3>").append(a.author().contains("symposium") ? "" : "By ").append(esc(a.author())).append("</h3>");
            }
            h.append("<p><i>From the issue of ").append(longDate).append(".</i></p>");
            if (page == 1) h.append("<p>").append(is.description()).append("</p>"); // catalogue markup, kept as HTML
            h.append("<p>").append(esc(a.title())).append(" is article ").append(page).append(" of ")
             .append(is.articles().size()).append(" in this issue.</p>");
            for (int n = a.firstImage(); n < a.firstImage() + a.imageCount(); n++) {
                h.append("<p><img src=\"").append(imageUrl(is, n)).append("\"/></p>");
            }
            h.append("</body></html>");
            sb.append("<article><page>").append(page++).append("</page><title>").append(esc(a.title()))
              .append("</title><author>").append(esc(a.author())).append("</author><html><![CDATA[")
              .append(h.toString().replace("]]>", "]]&gt;")).append("]]></html></article>\n");
        }
        sb.append("</articles></issue>\n");
        return new Reply(200, "text/xml; charset=ISO-8859-1", latin1(sb.toString()));
    }

    /** ISO-8859-1 bytes; characters outside Latin-1 become numeric character references. */
    static byte[] latin1(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        s.codePoints().forEach(cp -> { if (cp > 0xFF) sb.append("&#").append(cp).append(';'); else sb.append((char) cp); });
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- purchases and push

    static Reply logPurchase(Map<String, String> q, String rawQuery) {
        if (q.getOrDefault("purchaseID", "").isEmpty() || q.getOrDefault("deviceID", "").isEmpty()) {
            return error(400, "Error: purchaseID and deviceID are required\n");
        }
        purchases.add(rawQuery);
        purchaseRecords.add(Map.copyOf(q));
        return text("Success");
    }

    static Reply restore(Map<String, String> q) {
        String device = q.getOrDefault("deviceID", "");
        Set<String> ids = new LinkedHashSet<>();
        for (Map<String, String> p : purchaseRecords) {
            if (!device.isEmpty() && device.equals(p.get("deviceID")) && "1".equals(p.get("isArticle"))) ids.add(p.get("purchaseID"));
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<articles>");
        for (String id : ids) sb.append("<article><purchaseID>").append(esc(id)).append("</purchaseID></article>");
        return xml(sb.append("</articles>\n").toString());
    }

    static Reply push(Map<String, String> q) {
        String token = q.getOrDefault("deviceToken", ""), device = q.getOrDefault("deviceID", "");
        if (token.isEmpty() || device.isEmpty()) return error(400, "Error: deviceToken and deviceID are required\n");
        pushTokens.add(token + "|" + device);
        return text("Success");
    }

    // ---------------------------------------------------------------- accounts and billing

    static LocalDate today() { return LocalDate.now(ZoneOffset.UTC); }

    static String money(BigDecimal d) { return String.format(Locale.ROOT, "%.2f", d); }

    static Reply login(Map<String, String> q) {
        Account a = catalogue().accounts().get(q.getOrDefault("username", "").trim().toLowerCase(Locale.ROOT));
        if (a == null || !a.password.equals(q.getOrDefault("password", ""))) {
            return xml(loginXml(0, "", "", "Invalid user name or password."));
        }
        if (a.first == null || a.end == null) {
            return xml(loginXml(0, "", "", "The account " + a.name + " has no digital subscription yet."));
        }
        String msg = LocalDate.parse(a.end).isBefore(today())
            ? "Welcome back, " + a.name + ". Your subscription expired on " + a.end + "."
            : "Welcome, " + a.name + ". Your subscription runs until " + a.end + ".";
        return xml(loginXml(1, a.first, a.end, msg));
    }

    static String loginXml(int status, String first, String end, String msg) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<login><status>" + status + "</status><first_issue>" + first
            + "</first_issue><expiration_date>" + end + "</expiration_date><message>" + esc(msg) + "</message></login>\n";
    }

    static Reply printCheck(Map<String, String> q) {
        String id = q.getOrDefault("id", "").trim();
        Print p = catalogue().prints().get(id);
        if (p == null) {
            return xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<login><status>0</status><start></start><end></end><message>"
                + "Subscriber number not found.</message></login>\n");
        }
        return xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<login><status>1</status><start>" + p.start() + "</start><end>"
            + p.end() + "</end><message>" + esc("Welcome, " + p.first() + " " + p.last() + ".") + "</message><hash>"
            + sha1(id + printSalt) + "</hash></login>\n");
    }

    static String resultXml(int status, String msg, String price) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result><status>" + status + "</status><message>" + esc(msg)
            + "</message>" + (price == null ? "" : "<price>" + price + "</price>") + "</result>\n";
    }

    static Reply createAccount(Map<String, String> q) {
        String user = q.getOrDefault("username", "").trim(), pass = q.getOrDefault("password", ""),
               email = q.getOrDefault("email", "").trim(), price = money(catalogue().price());
        List<String> missing = new ArrayList<>();
        if (user.isEmpty()) missing.add("user name");
        if (pass.isEmpty()) missing.add("password");
        if (email.isEmpty()) missing.add("email address");
        if (!missing.isEmpty()) return xml(resultXml(0, "Missing " + String.join(", ", missing) + ".", price));
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return xml(resultXml(0, "The email address " + email + " is not valid.", price));
        Account created = new Account(user, pass, email, null, null);
        if (catalogue().accounts().putIfAbsent(user.toLowerCase(Locale.ROOT), created) != null) {
            return xml(resultXml(0, "The user name " + user + " is already taken.", price));
        }
        return xml(resultXml(1, "Account " + user + " created. A year of digital access costs $" + price + ".", price));
    }

    static Reply validateSubscriber(Map<String, String> q) {
        Print p = catalogue().prints().get(q.getOrDefault("sub_number", "").trim());
        if (p == null || !p.zip().equalsIgnoreCase(q.getOrDefault("zip", "").trim())) {
            return xml(resultXml(0, "The subscriber number and postal code do not match our records.", "0"));
        }
        String price = money(catalogue().price().multiply(new BigDecimal("0.25")));
        return xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result><first_name>" + esc(p.first()) + "</first_name><last_name>"
            + esc(p.last()) + "</last_name><address_1>" + esc(p.address1()) + "</address_1><address_2>" + esc(p.address2())
            + "</address_2><postal_code>" + esc(p.zip()) + "</postal_code><city>" + esc(p.city()) + "</city><state_province>"
            + esc(p.state()) + "</state_province><country>" + esc(p.country()) + "</country><status>1</status><message>"
            + esc("Print subscriber " + p.number() + " verified: your digital price is $" + price + " a year (75% off).")
            + "</message><price>" + price + "</price></result>\n");
    }

    static Reply registerSubscription(Map<String, String> q) {
        String user = q.getOrDefault("username", "").trim();
        Account a = catalogue().accounts().get(user.toLowerCase(Locale.ROOT));
        if (a == null) return xml(resultXml(0, "Unknown user name: " + user + ".", null));
        for (String f : new String[] {"billing_name", "cardnum", "ccv"}) {
            if (q.getOrDefault(f, "").isBlank()) return xml(resultXml(0, "Payment declined: " + f + " is missing.", null));
        }
        try {
            int month = Integer.parseInt(q.getOrDefault("expires_month", "").trim());
            int year = Integer.parseInt(q.getOrDefault("expires_year", "").trim());
            if (year < 100) year += 2000;
            if (year * 12 + month < today().getYear() * 12 + today().getMonthValue()) {
                return xml(resultXml(0, "Payment declined: the card expired in " + month + "/" + year + ".", null));
            }
        } catch (NumberFormatException ignored) {
            // no usable expiry date: left to the card processor, i.e. to acceptPayments
        }
        if (!acceptPayments) return xml(resultXml(0, "Payment declined: the card was not authorised.", null));
        LocalDate start = today(), end = start.plusYears(1);
        a.first = start.toString();
        a.end = end.toString();
        String price = q.getOrDefault("price", "").trim();
        return xml(resultXml(1, (price.isEmpty() ? "Payment accepted. " : "Payment of $" + price + " accepted. ")
            + "Your subscription is active until " + end + ".", null));
    }

    // ---------------------------------------------------------------- archive search and images

    static final Pattern DT = Pattern.compile("\\(\\s*DT\\s+(\\d{8})\\s*-\\s*(\\d{8})\\s*\\)", Pattern.CASE_INSENSITIVE);
    static final Pattern SPLIT = Pattern.compile("\\s+and\\s+(?=(?:AU|TI|TX)\\s)", Pattern.CASE_INSENSITIVE);
    static final Pattern TERM = Pattern.compile("(AU|TI|TX)\\s+(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    static Reply search(Map<String, String> q) {
        String query = q.getOrDefault("query", "");
        LocalDate from = LocalDate.MIN, to = LocalDate.MAX;
        Matcher dt = DT.matcher(query);
        if (dt.find()) {
            try {
                from = LocalDate.parse(dt.group(1), BASIC);
                to = LocalDate.parse(dt.group(2), BASIC);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("bad DT range " + dt.group());
            }
            query = query.substring(0, dt.start()) + query.substring(dt.end());
        }
        query = query.trim().replaceAll("(?i)(^|\\s+)and$", "").trim();
        List<String[]> terms = new ArrayList<>();
        for (String part : SPLIT.split(query)) {
            if (part.isBlank()) continue;
            Matcher t = TERM.matcher(part.trim());
            terms.add(t.matches() ? new String[] {t.group(1).toUpperCase(Locale.ROOT), t.group(2).trim().toLowerCase(Locale.ROOT)}
                                  : new String[] {"TX", part.trim().toLowerCase(Locale.ROOT)});
        }
        List<Archive> hits = new ArrayList<>();
        for (Archive a : catalogue().archive().values()) {
            if (a.date().isBefore(from) || !a.date().isBefore(to)) continue;
            boolean all = true;
            for (String[] t : terms) {
                String hay = switch (t[0]) {
                    case "AU" -> a.author();
                    case "TI" -> a.title();
                    default -> a.title() + " " + a.plainAbstract() + " " + a.author();
                };
                all &= hay.toLowerCase(Locale.ROOT).contains(t[1]);
            }
            if (all) hits.add(a);
        }
        hits.sort(Comparator.comparing(Archive::date).thenComparing(Archive::id).reversed());
        int start = Math.max(1, intParam(q, "startrec", 1)), num = Math.max(0, Math.min(200, intParam(q, "numrec", 21)));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
            .append("<searchResponse xmlns=\"http://epnet.com/webservices/SearchService/Response/2007/07/\">")
            .append("<Hits>").append(hits.size()).append("</Hits><SearchResults><records>\n");
        for (Archive a : hits.subList(Math.min(hits.size(), start - 1), Math.min(hits.size(), start - 1 + num))) {
            sb.append("<rec>");
            if (a.pdf()) sb.append("<pdfLink>").append(esc(a.pdfLink())).append("</pdfLink>");
            sb.append("<header><controlInfo><pubinfo><dt>").append(a.date().format(US)).append("</dt></pubinfo>")
              .append("<artinfo><ui>").append(a.id()).append("</ui><tig><atl>").append(esc(a.title())).append(".</atl></tig>")
              .append("<aug><au>").append(esc(a.author())).append("</au></aug><ab>").append(esc(a.abs())).append("</ab>")
              .append("</artinfo></controlInfo></header></rec>\n");
        }
        return xml(sb.append("</records></SearchResults></searchResponse>\n").toString());
    }

    static int intParam(Map<String, String> q, String name, int dflt) {
        String v = q.getOrDefault(name, "").trim();
        try {
            return v.isEmpty() ? dflt : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(name + " is not a number");
        }
    }

    /** The magazine cover of an archive article's issue (the shelf lists only recent issues), or null. */
    static Reply archiveCover(Map<String, String> q) {
        String key = q.getOrDefault("issue", "").trim();
        for (Archive a : catalogue().archive().values()) {
            if (a.date().format(BASIC).equals(key)) {
                return "true".equals(q.get("small")) ? png(image("cover/" + key, 100, 133)) : png(image("cover/" + key, 300, 400));
            }
        }
        return null;
    }

    static Reply ebsco(Map<String, String> q) {
        Archive a = catalogue().archive().get(q.getOrDefault("articleInfoID", "").trim());
        if (a == null || !a.pdf()) return notFound(); // items without a PDF cannot be rendered
        if ("true".equals(q.get("preview"))) return png(image("preview/" + a.id(), 150, 200));
        String s = q.get("string"), h = q.get("hash");
        if (s == null || h == null || !sha1(s + SHARED_SECRET + today().format(BASIC)).equalsIgnoreCase(h)) {
            return error(403, "Forbidden: bad signature\n");
        }
        if (q.containsKey("getPage")) {
            int n;
            try { n = Integer.parseInt(q.get("getPage").trim()); } catch (NumberFormatException e) { return notFound(); }
            return n < 1 || n > a.pages() ? notFound() : png(image("archive/" + a.id() + "/" + n, 300, 400));
        }
        if (!"true".equals(q.get("getArticleImages"))) return error(400, "Bad request: getArticleImages or getPage expected\n");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<pages>");
        for (int n = 1; n <= a.pages(); n++) sb.append("<page>").append(n).append("</page>");
        return new Reply(200, "text/xml; charset=ISO-8859-1", latin1(sb.append("</pages>\n").toString()));
    }

    // ---------------------------------------------------------------- web signup pages

    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"/><meta name=\"viewport\" content=\"width=device-width\"/><title>"
            + esc(title) + "</title></head><body>" + body + "</body></html>\n";
    }

    static Reply signupPage() {
        return html(page("Subscribe", "<h1>Digital subscription</h1><p>One year of digital access: $"
            + money(catalogue().price()) + ".</p>"
            + "<form method=\"get\" action=\"newsubs.asp\" onsubmit=\"return check(this)\">"
            + "<input type=\"hidden\" name=\"Source\" value=\"app\"/>"
            + "<p>User name <input type=\"text\" name=\"UserName\"/></p>"
            + "<p>Password <input type=\"password\" name=\"Password\"/></p>"
            + "<p>Email <input type=\"email\" name=\"Email\"/></p>"
            + "<p><input type=\"submit\" value=\"Continue\"/></p></form>"
            + "<script>function check(f){if(f.UserName.value&&f.Password.value&&f.Email.value)return true;"
            + "location.href='jserrors.asp?UserName='+encodeURIComponent(f.UserName.value)+'&Password='"
            + "+encodeURIComponent(f.Password.value)+'&Email='+encodeURIComponent(f.Email.value);return false;}</script>"));
    }

    static Reply errorsPage() {
        return html(page("Please correct the following", "<h1>Please correct the following</h1><ul>LI_ITEMS_FOR_REPLACE</ul>"
            + "<p><a href=\"https://media.magazine.example/nrd/mobilesubscribe/pages/main/\">Back to the form</a></p>"));
    }

    static Reply jsErrors(Map<String, String> q) {
        StringBuilder sb = new StringBuilder("<html><body><h1>Errors</h1><ul>");
        for (String f : new String[] {"UserName", "Password", "Email"}) {
            if (q.getOrDefault(f, "").isBlank()) sb.append("<li>").append(f).append(" is required.</li>");
        }
        String email = q.getOrDefault("Email", "").trim();
        if (!email.isEmpty() && !email.contains("@")) sb.append("<li>Email is not a valid address.</li>");
        return html(sb.append("</ul></body></html>\n").toString());
    }

    static Reply newSubscription(Map<String, String> q) {
        String user = q.getOrDefault("UserName", "").trim();
        if (user.isEmpty()) return jsErrors(q);
        return html(page("Confirm", "<h1>Confirm your subscription</h1><p>User name: " + esc(user) + "<br/>Email: "
            + esc(q.getOrDefault("Email", "")) + "<br/>Price: $" + money(catalogue().price()) + " a year</p>"
            + "<p><a href=\"thankyou.asp?Source=app&amp;UserName=" + esc(URLEncoder.encode(user, StandardCharsets.UTF_8))
            + "&amp;Step=done\">Subscribe</a></p>"));
    }

    static Reply thankYou(Map<String, String> q) {
        String user = q.getOrDefault("UserName", "").trim();
        return html(page("Thank you", "<h1>Thank you" + (user.isEmpty() ? "" : ", " + esc(user))
            + "</h1><p>Your subscription request has been received.</p>"));
    }

    // ---------------------------------------------------------------- helpers

    static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    static String sha1(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A deterministic one-colour PNG; the colour is derived from the key. */
    static byte[] image(String key, int w, int h) {
        return images.computeIfAbsent(key + "@" + w + "x" + h, k -> {
            int x = key.hashCode() * 0x9E3779B1;
            int rgb = (x ^ (x >>> 15)) & 0xFFFFFF;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int[] row = new int[w * h];
            Arrays.fill(row, rgb);
            img.setRGB(0, 0, w, h, row, 0, w);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(KEYSTORE)) { ks.load(in, STOREPASS); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STOREPASS);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
