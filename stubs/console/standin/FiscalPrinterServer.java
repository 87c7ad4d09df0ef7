/*
 * Stand-in for the Epson fiscal printer's web service (the printer is a device), plain HTTP on
 * 127.0.0.1. POST /cgi-bin/fpmate.cgi takes the SOAP envelopes the app sends and answers
 * <response success=".." code=".." status=".."> with <addInfo> values from the printer's state kept
 * in memory: documents and totals since the last Z report, Z reports done, the journal, the date
 * (the host clock) and the serial number (system property fiscal.serial, default "99MEY123456";
 * the third character is the RT type, a 10-character serial has none). Each Z report files
 * <serial>-<YYYYMMDD>T<HHMMSS>-<zzzz>-CORRISP.xml and -ZREPORT.txt in /www/dati-rt/<YYYYMMDD>/ and
 * in /www/dati-rt/demo/ (the app's env picks which one it reads); GET lists a folder and serves its
 * files. Paper output goes to standard output, each line prefixed "[fiscal printer] ".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

public class FiscalPrinterServer {
    private static final String ROOT = "/www/dati-rt/";

    private final HttpServer server;
    private final String serial;
    private final List<String> commands = new ArrayList<>();
    private final List<Doc> journal = new ArrayList<>();
    private final Map<Integer, LocalDateTime> zReports = new HashMap<>();
    private final Map<String, Map<String, String>> folders = new TreeMap<>();
    private int lastZ;
    private int documents;
    private BigDecimal sales = BigDecimal.ZERO;
    private BigDecimal refunds = BigDecimal.ZERO;
    private String ereceiptEmail;

    private static class Doc {
        final LocalDate date;
        final int number;
        final List<String> lines;

        Doc(LocalDate date, int number, List<String> lines) {
            this.date = date;
            this.number = number;
            this.lines = lines;
        }
    }

    private static class Reply {
        final boolean ok;
        final String code;
        final Map<String, String> info = new LinkedHashMap<>();

        Reply(boolean ok, String code) {
            this.ok = ok;
            this.code = code;
        }

        Reply put(String name, Object value) {
            info.put(name, String.valueOf(value));
            return this;
        }
    }

    private FiscalPrinterServer(int port) throws Exception {
        serial = System.getProperty("fiscal.serial", "99MEY123456");
        if (!serial.matches("[A-Za-z0-9]{10,11}")) {
            throw new IllegalArgumentException("fiscal.serial must be 10 or 11 letters or digits: " + serial);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static FiscalPrinterServer start(int port) throws Exception {
        return new FiscalPrinterServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The commands received so far, in order: a document or report by name, a directIO as "directIO <command> <data>". */
    public synchronized List<String> commands() {
        return new ArrayList<>(commands);
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && path.equals("/cgi-bin/fpmate.cgi")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String reply;
                synchronized (this) {
                    reply = envelope(execute(body));
                }
                send(ex, 200, "text/xml; charset=utf-8", reply);
            } else if ("GET".equals(ex.getRequestMethod()) && (path + "/").startsWith(ROOT)) {
                get(ex, path);
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", e.toString());
            } catch (Exception ignored) {
                // the client is gone
            }
        } finally {
            ex.close();
        }
    }

    private synchronized void get(HttpExchange ex, String path) throws Exception {
        String[] parts = path.substring(Math.min(path.length(), ROOT.length())).split("/");
        String folder = parts[0];
        if (folder.isEmpty()) {
            send(ex, 200, "text/html", index(ROOT, folders.keySet(), "/"));
        } else if (!folders.containsKey(folder) || parts.length > 2) {
            send(ex, 404, "text/plain", "Not found");
        } else if (parts.length == 1) {
            send(ex, 200, "text/html", index(ROOT + folder + "/", folders.get(folder).keySet(), ""));
        } else if (folders.get(folder).containsKey(parts[1])) {
            String type = parts[1].endsWith(".xml") ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8";
            send(ex, 200, type, folders.get(folder).get(parts[1]));
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    private static String index(String path, Iterable<String> names, String suffix) {
        StringBuilder html = new StringBuilder("<html><head><title>Index of " + path + "</title></head><body><h1>Index of "
                + path + "</h1><ul>\n");
        for (String name : names) {
            html.append("<li><a href=\"").append(name).append(suffix).append("\">").append(name).append(suffix).append("</a></li>\n");
        }
        return html.append("</ul></body></html>\n").toString();
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private Reply execute(String body) {
        Element group;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
            Element root = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            List<Element> inEnvelope = children(root);
            Element soapBody = inEnvelope.isEmpty() ? null : inEnvelope.get(inEnvelope.size() - 1);
            List<Element> inBody = soapBody == null ? new ArrayList<>() : children(soapBody);
            group = inBody.isEmpty() ? null : inBody.get(0);
        } catch (Exception e) {
            return new Reply(false, "BAD_REQUEST");
        }
        if (group == null) {
            return new Reply(false, "BAD_REQUEST");
        }
        List<Element> items = new ArrayList<>();
        for (Element e : children(group)) {
            if (!e.getTagName().equals("Printer")) {
                items.add(e);
            }
        }
        switch (group.getTagName()) {
            case "printerCommand":
            case "printerCommands":
                return commands(items);
            case "printerNonFiscal":
                commands.add(group.getTagName());
                return document(items, "beginNonFiscal", "endNonFiscal", false);
            case "printerFiscalReceipt":
                commands.add(group.getTagName());
                return document(items, "beginFiscalReceipt", "endFiscalReceipt", true);
            case "printerFiscalDocument":
                commands.add(group.getTagName());
                return document(items, "beginFiscalDocument", "endFiscalDocument", true);
            case "printerFiscalReport":
                return report(items);
            default:
                commands.add(group.getTagName());
                return new Reply(false, "UNKNOWN_COMMAND");
        }
    }

    private Reply commands(List<Element> items) {
        Reply reply = new Reply(false, "BAD_REQUEST");
        for (Element e : items) {
            String name = e.getTagName();
            switch (name) {
                case "queryPrinterStatus":
                    commands.add(name);
                    reply = new Reply(true, "").put("serialNumber", serial).put("zRepNumber", lastZ + 1)
                            .put("fiscalReceiptNumber", documents);
                    break;
                case "getDate":
                    commands.add(name);
                    LocalDateTime now = LocalDateTime.now();
                    reply = new Reply(true, "").put("day", now.getDayOfMonth()).put("month", now.getMonthValue())
                            .put("year", now.getYear()).put("hour", now.getHour()).put("minute", now.getMinute());
                    break;
                case "printContentByNumbers":
                    commands.add(name);
                    reply = reprint(e);
                    break;
                case "directIO":
                    String command = e.getAttribute("command");
                    String data = e.getAttribute("data");
                    commands.add("directIO " + command + " " + data.trim());
                    reply = directIO(command, data);
                    break;
                default:
                    commands.add(name);
                    reply = new Reply(false, "UNKNOWN_COMMAND");
            }
            if (!reply.ok) {
                return reply;
            }
        }
        return reply;
    }

    private Reply directIO(String command, String data) {
        String responseData;
        switch (command) {
            case "1133":
                if (data.length() != 6) {
                    return new Reply(false, "BAD_DATA");
                }
                if (data.startsWith("00", 2)) {
                    ereceiptEmail = null;
                }
                responseData = data.substring(0, 2);
                break;
            case "1132":
                if (data.length() != 260 || data.substring(4).trim().isEmpty()) {
                    return new Reply(false, "BAD_DATA");
                }
                ereceiptEmail = data.substring(4).trim();
                responseData = data.substring(0, 2);
                break;
            case "2050":
                if (!data.startsWith("27")) {
                    return new Reply(false, "BAD_DATA");
                }
                // 0-3 the request, 4-9 date DDMMYY, 10-14 documents since the last Z, 15-23 last Z
                responseData = data.substring(0, 4) + LocalDate.now().format(DateTimeFormatter.ofPattern("ddMMyy"))
                        + String.format("%05d%9d", documents, lastZ);
                break;
            case "9217":
                int z;
                try {
                    z = Integer.parseInt(data.trim());
                } catch (NumberFormatException e) {
                    return new Reply(false, "BAD_DATA");
                }
                // 0 result (0 filed, 1 unknown), 1-4 the Z number, 5-12 its date DDMMYYYY
                LocalDateTime when = zReports.get(z);
                responseData = (when != null ? "0" : "1") + String.format("%04d", z)
                        + (when != null ? when.format(DateTimeFormatter.ofPattern("ddMMyyyy")) : "00000000");
                break;
            case "3217":
                // 2-7 serial digits, 8-9 the letters after the RT type, 10-11 the first two characters
                int n = serial.length();
                responseData = data + serial.substring(n - 6) + serial.substring(n - 8, n - 6) + serial.substring(0, 2);
                break;
            case "1138":
                if (serial.length() < 11) {
                    return new Reply(false, "NOT_SUPPORTED");
                }
                responseData = data + serial.charAt(2);
                break;
            default:
                return new Reply(false, "UNKNOWN_COMMAND");
        }
        return new Reply(true, "").put("responseCommand", command).put("responseData", responseData);
    }

    private Reply document(List<Element> items, String begin, String end, boolean fiscal) {
        List<String> lines = new ArrayList<>();
        BigDecimal sold = BigDecimal.ZERO;
        BigDecimal refunded = BigDecimal.ZERO;
        boolean open = false;
        boolean closed = false;
        try {
            for (Element e : items) {
                String name = e.getTagName();
                if (name.equals(begin)) {
                    if (open || closed) {
                        return new Reply(false, "DOCUMENT_ALREADY_OPEN");
                    }
                    open = true;
                } else if (name.equals(end)) {
                    if (!open) {
                        return new Reply(false, "NO_DOCUMENT_OPEN");
                    }
                    open = false;
                    closed = true;
                } else if (!name.startsWith("print") && !name.startsWith("display") && !name.equals("directIO")) {
                    return new Reply(false, "UNKNOWN_COMMAND");
                } else if ((name.equals("printRecItem") || name.equals("printRecRefund") || name.equals("printRecTotal")) && !open) {
                    return new Reply(false, "NO_DOCUMENT_OPEN");
                } else if (name.equals("printRecItem") || name.equals("printRecRefund")) {
                    // Only quantity and unitPrice count here, and other attributes such as
                    // department are ignored; on the real printer the department sets the item's
                    // VAT rate.
                    BigDecimal amount = amount(e.getAttribute("quantity"), "1").multiply(amount(e.getAttribute("unitPrice"), "0"));
                    if (name.equals("printRecItem")) {
                        sold = sold.add(amount);
                    } else {
                        refunded = refunded.add(amount);
                    }
                    lines.add((name.equals("printRecRefund") ? "RESO " : "") + e.getAttribute("description") + "  " + money(amount));
                } else if (name.equals("printRecTotal")) {
                    lines.add("TOTALE  " + money(sold.subtract(refunded)) + "  " + e.getAttribute("description"));
                } else {
                    String text = e.getAttribute("data") + e.getAttribute("message") + e.getAttribute("documentLine");
                    if (!text.isEmpty()) {
                        lines.add(text);
                    }
                }
            }
        } catch (NumberFormatException e) {
            return new Reply(false, "BAD_DATA");
        }
        if (!closed) {
            return new Reply(false, "DOCUMENT_NOT_CLOSED");
        }
        if (!fiscal) {
            paper(lines);
            return new Reply(true, "");
        }
        LocalDateTime now = LocalDateTime.now();
        documents++;
        sales = sales.add(sold);
        refunds = refunds.add(refunded);
        lines.add(0, (refunded.signum() > 0 ? "DOCUMENTO DI RESO" : "DOCUMENTO COMMERCIALE") + " N. " + String.format("%04d-%04d", lastZ + 1, documents));
        lines.add(now.format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm")) + "  RT " + serial);
        if (ereceiptEmail != null) {
            lines.add("Documento inviato a " + ereceiptEmail);
            ereceiptEmail = null;
        }
        journal.add(new Doc(now.toLocalDate(), documents, lines));
        paper(lines);
        return new Reply(true, "").put("fiscalReceiptNumber", documents).put("fiscalReceiptAmount", money(sold.subtract(refunded)))
                .put("fiscalReceiptDate", now.format(DateTimeFormatter.ofPattern("d/M/yyyy")))
                .put("fiscalReceiptTime", now.format(DateTimeFormatter.ofPattern("HH:mm"))).put("zRepNumber", lastZ + 1);
    }

    private Reply reprint(Element e) {
        LocalDate date;
        int from;
        int to;
        try {
            int year = Integer.parseInt(e.getAttribute("year").trim());
            date = LocalDate.of(year < 100 ? 2000 + year : year, Integer.parseInt(e.getAttribute("month").trim()),
                    Integer.parseInt(e.getAttribute("day").trim()));
            from = Integer.parseInt(e.getAttribute("fromNumber").trim());
            to = Integer.parseInt(e.getAttribute("toNumber").trim());
        } catch (RuntimeException ex) {
            return new Reply(false, "BAD_DATA");
        }
        int found = 0;
        for (Doc doc : journal) {
            if (doc.date.equals(date) && doc.number >= from && doc.number <= to) {
                List<String> copy = new ArrayList<>(doc.lines);
                copy.add(0, "COPIA");
                paper(copy);
                found++;
            }
        }
        return found > 0 ? new Reply(true, "").put("printedDocuments", found) : new Reply(false, "NOT_FOUND");
    }

    private Reply report(List<Element> items) {
        if (items.size() != 1) {
            return new Reply(false, "BAD_REQUEST");
        }
        String name = items.get(0).getTagName();
        commands.add(name);
        LocalDateTime now = LocalDateTime.now();
        if (name.equals("printXReport")) {
            paper(totals("LETTURA GIORNALIERA (X)", lastZ + 1, now));
            return new Reply(true, "").put("zRepNumber", lastZ + 1).put("fiscalReceiptNumber", documents);
        }
        if (!name.equals("printZReport")) {
            return new Reply(false, "UNKNOWN_COMMAND");
        }
        int z = ++lastZ;
        zReports.put(z, now);
        String base = serial + "-" + now.format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")) + "-" + String.format("%04d", z);
        List<String> text = totals("CHIUSURA GIORNALIERA (Z)", z, now);
        // The filed record holds only these overall totals, whereas the real RT's corrispettivi
        // file follows the tax agency's schema, with totals split by VAT rate.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Corrispettivi>\n  <Matricola>" + serial + "</Matricola>\n"
                + "  <Chiusura>" + z + "</Chiusura>\n  <DataOra>" + now.withNano(0) + "</DataOra>\n"
                + "  <Documenti>" + documents + "</Documenti>\n  <Vendite>" + sales.setScale(2, RoundingMode.HALF_UP) + "</Vendite>\n"
                + "  <Resi>" + refunds.setScale(2, RoundingMode.HALF_UP) + "</Resi>\n</Corrispettivi>\n";
        for (String folder : new String[]{now.format(DateTimeFormatter.BASIC_ISO_DATE), "demo"}) {
            Map<String, String> files = folders.computeIfAbsent(folder, k -> new TreeMap<>());
            files.put(base + "-CORRISP.xml", xml);
            files.put(base + "-ZREPORT.txt", String.join("\n", text) + "\n");
        }
        paper(text);
        documents = 0;
        sales = BigDecimal.ZERO;
        refunds = BigDecimal.ZERO;
        return new Reply(true, "").put("zRepNumber", z).put("serialNumber", serial);
    }

    private List<String> totals(String title, int z, LocalDateTime now) {
        List<String> lines = new ArrayList<>();
        lines.add(title + " N. " + String.format("%04d", z));
        lines.add("RT " + serial + "  " + now.format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm")));
        lines.add("DOCUMENTI " + documents);
        lines.add("VENDITE " + money(sales));
        lines.add("RESI " + money(refunds));
        return lines;
    }

    private static void paper(List<String> lines) {
        for (String line : lines) {
            System.out.println("[fiscal printer] " + line);
        }
    }

    private static BigDecimal amount(String value, String fallback) {
        String v = value.trim().isEmpty() ? fallback : value.trim();
        return new BigDecimal(v.contains(",") ? v.replace(".", "").replace(',', '.') : v);
    }

    private static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    private static String envelope(Reply reply) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>\n"
                + "<response success=\"" + reply.ok + "\" code=\"" + reply.code + "\" status=\"" + (reply.ok ? "0" : "1") + "\">\n"
                + "<addInfo>\n<elementList>" + String.join(",", reply.info.keySet()) + "</elementList>\n");
        for (Map.Entry<String, String> e : reply.info.entrySet()) {
            xml.append('<').append(e.getKey()).append('>').append(escape(e.getValue()))
                    .append("</").append(e.getKey()).append(">\n");
        }
        return xml.append("</addInfo>\n</response>\n</soapenv:Body></soapenv:Envelope>\n").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static List<Element> children(Node node) {
        List<Element> list = new ArrayList<>();
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                list.add((Element) c);
            }
        }
        return list;
    }
}
