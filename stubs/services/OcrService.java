/*
 * Stand-in for the OCR web service, run with `java stubs/services/OcrService.java [port]`
 * (default port 8091, on localhost). POST /ocr takes multipart form data: apikey, language (the
 * app's code), file (an image or a PDF). It reads the file with tesseract in that language (a PDF's
 * pages rendered first by pdftoppm) and replies 200 with the recognised text, or 400 with the
 * reason: no key, no file, an unknown language or one whose tesseract data is not installed.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OcrService {

    /** The app's language codes and tesseract's names for them. */
    static final Map<String, String> LANGUAGES = new HashMap<>();
    static {
        String[] pairs = {"ar", "ara", "bg", "bul", "ca", "cat", "cs", "ces", "zh-CN", "chi_sim", "zh-TW", "chi_tra",
            "hr", "hrv", "da", "dan", "nl", "nld", "en", "eng", "fi", "fin", "fr", "fra", "de", "deu", "el", "ell",
            "iw", "heb", "hi", "hin", "hu", "hun", "id", "ind", "it", "ita", "ja", "jpn", "ko", "kor", "lv", "lav",
            "lt", "lit", "no", "nor", "pl", "pol", "pt", "por", "ro", "ron", "ru", "rus", "sk", "slk", "sl", "slv",
            "es", "spa", "sr", "srp", "sv", "swe", "tl", "tgl", "th", "tha", "tr", "tur", "uk", "ukr", "vi", "vie"};
        for (int i = 0; i < pairs.length; i += 2) {
            LANGUAGES.put(pairs[i], pairs[i + 1]);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/ocr", OcrService::handle);
        server.start();
        System.out.println("OCR service on http://localhost:" + port + "/ocr");
    }

    static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            reply = recognise(exchange);
        } catch (IllegalArgumentException e) {
            status = 400;
            reply = e.getMessage();
        } catch (Exception e) {
            status = 500;
            reply = "OCR failed: " + e.getMessage();
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String recognise(HttpExchange exchange) throws IOException, InterruptedException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            throw new IllegalArgumentException("POST the file as multipart form data");
        }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b < 0) {
            throw new IllegalArgumentException("Not multipart form data");
        }
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        parseMultipart(exchange.getRequestBody().readAllBytes(), type.substring(b + 9).replace("\"", ""), fields, files);

        if (fields.getOrDefault("apikey", "").isBlank()) {
            throw new IllegalArgumentException("No API key");
        }
        String language = LANGUAGES.get(fields.getOrDefault("language", ""));
        if (language == null) {
            throw new IllegalArgumentException("Unknown language: " + fields.get("language"));
        }
        if (!installedLanguages().contains(language)) {
            throw new IllegalArgumentException("Language not installed: " + language);
        }
        byte[] file = files.get("file");
        if (file == null || file.length == 0) {
            throw new IllegalArgumentException("No file uploaded");
        }

        Path work = Files.createTempDirectory("ocr");
        try {
            List<Path> pages = new ArrayList<>();
            if (startsWith(file, "%PDF")) {
                Path pdf = work.resolve("upload.pdf");
                Files.write(pdf, file);
                run("pdftoppm", "-r", "300", "-png", pdf.toString(), work.resolve("page").toString());
                try (var listing = Files.list(work)) {
                    listing.filter(p -> p.getFileName().toString().startsWith("page")).sorted().forEach(pages::add);
                }
            } else {
                Path image = work.resolve("upload");
                Files.write(image, file);
                pages.add(image);
            }
            StringBuilder text = new StringBuilder();
            for (Path page : pages) {
                text.append(run("tesseract", page.toString(), "stdout", "-l", language).trim()).append("\n\n");
            }
            return text.toString().trim();
        } finally {
            try (var listing = Files.walk(work)) {
                listing.sorted((x, y) -> y.compareTo(x)).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    static List<String> installedLanguages() throws IOException, InterruptedException {
        return Arrays.asList(run("tesseract", "--list-langs").split("\\s+"));
    }

    /** Runs a command and returns its standard output; a non-zero exit is an error. */
    static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] out = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IllegalArgumentException(command[0] + " could not read the file");
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    static boolean startsWith(byte[] data, String prefix) {
        byte[] p = prefix.getBytes(StandardCharsets.US_ASCII);
        return data.length >= p.length && Arrays.equals(Arrays.copyOf(data, p.length), p);
    }

    /** Splits a multipart body into its text fields and its file parts, by name. */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0 || headersStart > body.length) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), headersStart);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
                String name = attribute(headers, "name");
                if (attribute(headers, "filename") != null) {
                    files.put(name, content);
                } else if (name != null) {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    static String attribute(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) {
            i = headers.indexOf(";" + key + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int from = i + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
