/*
 * Stand-in for the text-mining web service, run with `java stubs/services/TextMiningService.java
 * [port]` (default port 8092, on localhost). POST /calls/CallName takes a form: apikey, url or text,
 * sentiment=1. For a URL call it fetches the page and strips its markup; then it computes from the
 * words: the text (GetText), keywords (the most frequent words less stop words), concepts (the most
 * frequent phrases of two or more such words), entities (runs of capitalised words) and, with the
 * sentiment flag, each entity's sentiment from a small word list over the sentences that name it.
 * It replies XML: status OK and the items, each name in a text element, or status ERROR and a
 * statusInfo. Relations and language calls are refused.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each request goes through handle, which reads the form, picks its text from the fetched page or
 * the text field, and strips the URL or Text prefix from the call name to choose an extractor;
 * every extractor counts names in an insertion-ordered map, which ranked then trims to ten. Every
 * failure along the way is raised as an IllegalArgumentException whose message becomes the
 * statusInfo, so ERROR replies still go out with HTTP status 200.
 */
public class TextMiningService {

    static final Set<String> STOP_WORDS = new HashSet<>(Arrays.asList((
        "a about above after again against all also am an and any are as at be because been before being below "
        + "between both but by can could did do does doing down during each few for from further had has have "
        + "having he her here hers herself him himself his how i if in into is it its itself just me more most my "
        + "myself no nor not now of off on once only or other our ours ourselves out over own same she should so "
        + "some such than that the their theirs them themselves then there these they this those through to too "
        + "under until up very was we were what when where which while who whom why will with would you your "
        + "yours yourself yourselves said says one two new many much may might must us").split(" ")));
    static final Set<String> POSITIVE = new HashSet<>(Arrays.asList((
        "good great excellent happy love loved loves wonderful best pleased success successful win won praised "
        + "brilliant beautiful delighted enjoy enjoyed nice positive glad fantastic superb admire admired proud").split(" ")));
    static final Set<String> NEGATIVE = new HashSet<>(Arrays.asList((
        "bad terrible awful sad hate hated hates worst poor angry failure failed fail lost lose attack attacked "
        + "killed horrible disaster crisis wrong negative ugly criticised criticized blamed fear feared broken").split(" ")));
    static final Pattern WORD = Pattern.compile("[\\p{L}][\\p{L}'\\-]*");
    static final int MAX_ITEMS = 10;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8092;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/calls/", TextMiningService::handle);
        server.start();
        System.out.println("Text-mining service on http://localhost:" + port + "/calls");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/calls/".length());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results>\n");
        try {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (form.getOrDefault("apikey", "").trim().length() < 5) {
                throw new IllegalArgumentException("invalid-api-key");
            }
            String text = call.startsWith("URL") ? pageText(form.getOrDefault("url", "")) : form.getOrDefault("text", "");
            text = text.replaceAll("\\s+", " ").trim();
            if (!WORD.matcher(text).find()) {
                throw new IllegalArgumentException("content-is-empty");
            }
            StringBuilder items = new StringBuilder();
            switch (call.replaceFirst("^(URL|Text)", "")) {
                case "GetText":
                    items.append("  <text>").append(escape(text)).append("</text>\n");
                    break;
                case "GetRankedKeywords":
                    list(items, "keywords", "keyword", ranked(keywords(text)), null);
                    break;
                case "GetRankedConcepts":
                    list(items, "concepts", "concept", ranked(concepts(text)), null);
                    break;
                case "GetRankedNamedEntities":
                    List<String> entities = ranked(entities(text));
                    list(items, "entities", "entity", entities, "1".equals(form.get("sentiment")) ? sentiments(text, entities) : null);
                    break;
                default:
                    throw new IllegalArgumentException("unsupported-call");
            }
            xml.append("  <status>OK</status>\n").append(items);
        } catch (IllegalArgumentException e) {
            xml.append("  <status>ERROR</status>\n  <statusInfo>").append(escape(e.getMessage())).append("</statusInfo>\n");
        }
        byte[] body = xml.append("</results>\n").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                         URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** Fetches the page and returns its text, markup, scripts and styles stripped. */
    static String pageText(String url) {
        String html;
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot-retrieve");
        }
        html = html.replaceAll("(?is)<(script|style|head)\\b.*?</\\1>", " ")
                   .replaceAll("(?is)</?(br|p|div|h[1-6]|li|tr|title)\\b[^>]*>", "\n")
                   .replaceAll("(?s)<[^>]*>", " ")
                   .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                   .replace("&#39;", "'").replace("&amp;", "&");
        StringBuilder text = new StringBuilder();
        for (String line : html.split("\n")) {
            line = line.replaceAll("\\s+", " ").trim();
            if (!line.isEmpty()) {
                text.append(line).append(line.matches(".*[.!?:;]$") ? " " : ". ");
            }
        }
        return text.toString();
    }

    static List<String> sentences(String text) {
        List<String> sentences = new ArrayList<>();
        for (String s : text.split("(?<=[.!?;:])\\s+")) {
            if (!s.isBlank()) {
                sentences.add(s);
            }
        }
        return sentences;
    }

    static List<String> words(String sentence) {
        List<String> words = new ArrayList<>();
        Matcher m = WORD.matcher(sentence);
        while (m.find()) {
            words.add(m.group().replaceAll("['\\-]+$", ""));
        }
        return words;
    }

    static boolean isContentWord(String word) {
        return word.length() > 2 && !STOP_WORDS.contains(word.toLowerCase());
    }

    static Map<String, Integer> keywords(String text) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String word : words(text)) {
            if (isContentWord(word)) {
                counts.merge(word.toLowerCase(), 1, Integer::sum);
            }
        }
        return counts;
    }

    /** Phrases of two or three content words in a row, within a sentence and between punctuation. */
    static Map<String, Integer> concepts(String text) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String fragment : text.split("[^\\p{L}'\\-\\s]+")) {
            List<String> run = new ArrayList<>();
            for (String word : words(fragment + " the")) {
                if (isContentWord(word)) {
                    run.add(word.toLowerCase());
                    continue;
                }
                for (int from = 0; from + 1 < run.size(); from++) {
                    for (int to = from + 2; to <= Math.min(run.size(), from + 3); to++) {
                        counts.merge(String.join(" ", run.subList(from, to)), 1, Integer::sum);
                    }
                }
                run.clear();
            }
        }
        return counts;
    }

    /** Runs of capitalised words that are not stop words. */
    static Map<String, Integer> entities(String text) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String sentence : sentences(text)) {
            List<String> run = new ArrayList<>();
            for (String word : words(sentence + " the")) {
                if (Character.isUpperCase(word.charAt(0)) && !STOP_WORDS.contains(word.toLowerCase())) {
                    run.add(word);
                    continue;
                }
                if (!run.isEmpty()) {
                    counts.merge(String.join(" ", run), 1, Integer::sum);
                }
                run.clear();
            }
        }
        return counts;
    }

    /** The names most counted first, ties in order of first appearance, at most MAX_ITEMS. */
    static List<String> ranked(Map<String, Integer> counts) {
        List<String> names = new ArrayList<>(counts.keySet());
        names.sort((x, y) -> counts.get(y) - counts.get(x));
        return names.subList(0, Math.min(MAX_ITEMS, names.size()));
    }

    /** positive, negative or neutral: positive less negative words in the sentences naming each entity. */
    static List<String> sentiments(String text, List<String> entities) {
        List<String> labels = new ArrayList<>();
        List<String> sentences = sentences(text);
        for (String entity : entities) {
            int score = 0;
            for (String sentence : sentences) {
                if (!sentence.contains(entity)) {
                    continue;
                }
                for (String word : words(sentence)) {
                    String w = word.toLowerCase();
                    score += POSITIVE.contains(w) ? 1 : NEGATIVE.contains(w) ? -1 : 0;
                }
            }
            labels.add(score > 0 ? "positive" : score < 0 ? "negative" : "neutral");
        }
        return labels;
    }

    static void list(StringBuilder xml, String group, String item, List<String> names, List<String> sentiments) {
        xml.append("  <").append(group).append(">\n");
        for (int i = 0; i < names.size(); i++) {
            xml.append("    <").append(item).append(">\n      <text>").append(escape(names.get(i))).append("</text>\n");
            if (sentiments != null) {
                xml.append("      <sentiment>\n        <type>").append(sentiments.get(i)).append("</type>\n      </sentiment>\n");
            }
            xml.append("    </").append(item).append(">\n");
        }
        xml.append("  </").append(group).append(">\n");
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
