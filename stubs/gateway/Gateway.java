/*
 * Stand-in for the payment gateway (http://gate.terminal.example/jpl2/ for Quadelix.Main and
 * .../jp2/ for Quadelix.frmMain), which can't be had. It serves both on this machine with the JDK's
 * HTTP server; the MIDlets reach it through the JVM's http.proxyHost/http.proxyPort settings.
 *
 * Requests are form bodies "&key=value" (values URL-encoded, UTF-8); termid, login and pwd (the MD5 hex of
 * the password) must match a terminal of the data file (gateway.xml beside this file). Replies are
 * <r s="0|1" m="text" mc="mail waiting" tc ts1..ts4> holding the tags g, o, c (copied from the data),
 * m (mail), cp (pi: payment id), p (pi s m: a payment's status), rr (r1..r8 st: a report row),
 * a (c: about text), u (url). Payments are kept in memory: accepted ones have status 1, cancel.php
 * sets 5 (action 2, a correction to caccount, sets 7). report.php's r picks the report (1 search,
 * 2 daily, 3 cash history, 4 turnover by operator, 5 cancels, 6 credit history), n a part of the
 * account, t a mask of payment states (1 paid, 2 failed, 4 cancelled), d1..d2 the days (d.m.yyyy),
 * p and ps the page. Rows of /jpl2/ hold the date in r4 and the USD sum in r8, rows of /jp2/ the
 * other way round.
 *
 * For /jp2/, subscriptions_get.php answers "0|" and a screen in the ISIMUI stand-in's XML: a form
 * that subscribes a phone to one of the data file's SMS services through sendServer, and the
 * terminal's subscriptions. subscribe.php (phone, service) answers "0a|" actions that reopen that
 * screen, or "0s|" a screen when the phone already has the service; other answers are plain text.
 *
 * Start: java -cp target/classes gateway.Gateway [port [data file]] (port 8080 by default).
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class Gateway {
	static final class Payment {
		String id, terminal, account, trnid, text = "";
		double amount, net, usd;
		int operator, status = 1;
		Date date = new Date();
	}

	private final Element data;
	private final List<Payment> payments = new ArrayList<>();
	private final Map<String, Set<Integer>> mailDelivered = new HashMap<>();
	private final List<String[]> subscriptions = new ArrayList<>();
	private int nextPaymentId = 100001;

	public Gateway(File dataFile) throws Exception {
		data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile).getDocumentElement();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File file = new File(args.length > 1 ? args[1] : "stubs/gateway/gateway.xml");
		HttpServer server = new Gateway(file).start(port);
		System.out.println("gateway stand-in on 127.0.0.1:" + server.getAddress().getPort());
	}

	/** Serves the gateway on 127.0.0.1 (port 0: any free one). */
	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int version = path.startsWith("/jp2/") ? 2 : path.startsWith("/jpl2/") ? 1 : 0;
		String page = path.substring(path.indexOf('/', 1) + 1).replaceAll("/$", "");
		String reply;
		synchronized (this) {
			reply = version == 0 ? null : answer(version, page, form(exchange.getRequestBody()));
		}
		byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> form(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		Map<String, String> params = new HashMap<>();
		for (String pair : bytes.toString(StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	String answer(int version, String page, Map<String, String> in) {
		Element terminal = terminal(in);
		if (terminal == null) {
			return page.startsWith("subscri") ? "Неверный логин или пароль" : reply(1, "Неверный логин или пароль", terminal, "");
		}
		String id = terminal.getAttribute("id");
		StringBuilder tags = new StringBuilder();
		switch (page) {
		case "conf.php":
			copy("g", tags);
			copy("o", tags);
			copy("c", tags);
			return reply(0, "Конфигурация успешно обновлена", terminal, tags);
		case "currency.php":
			copy("c", tags);
			return reply(0, "Курсы валют обновлены", terminal, tags);
		case "balance.php":
			return reply(0, "Баланс терминала " + id + ": " + money(balance(terminal)) + " сомон", terminal, tags);
		case "pay.php":
			return pay(terminal, in);
		case "check.php":
			for (String payid : in.getOrDefault("payid", "").split(",")) {
				Payment p = payment(id, payid);
				tag(tags, "p", "pi", payid, "s", p == null ? "2" : String.valueOf(p.status),
						"m", p == null ? "Платеж не найден" : p.text);
			}
			return reply(0, "Платежи проверены", terminal, tags);
		case "cancel.php":
			return cancel(version, terminal, in);
		case "report.php":
			return report(version, terminal, in);
		case "mail.php":
			return mail(terminal);
		case "accountinfo.php":
			return accountInfo(terminal, in);
		case "Update.php":
			return update(terminal, in);
		case "subscriptions_get.php":
			return version == 2 ? subscriptionsScreen(id) : null;
		case "subscribe.php":
			return version == 2 ? subscribe(id, in) : null;
		default:
			return null;
		}
	}

	private String subscriptionsScreen(String terminal) {
		NodeList services = data.getElementsByTagName("service");
		StringBuilder screen = new StringBuilder("<screen title=\"Подписки\">");
		tag(screen, "input", "id", "txtPhone", "label", "Телефон:", "type", "phonenumber", "maxsize", "12");
		screen.append("<choice id=\"chService\" label=\"Услуга:\" value=\"")
				.append(((Element) services.item(0)).getAttribute("id")).append("\">");
		for (int i = 0; i < services.getLength(); i++) {
			Element service = (Element) services.item(i);
			tag(screen, "option", "value", service.getAttribute("id"), "text", service.getAttribute("n"));
		}
		screen.append("</choice>");
		for (String[] s : subscriptions) {
			if (s[0].equals(terminal)) {
				tag(screen, "text", "value", s[1] + ": " + find("service", s[2]).getAttribute("n"));
			}
		}
		tag(screen, "left", "text", "Подписать", "action", "sendServer(subscribe, phone, #txtPhone, service, #chService)");
		tag(screen, "right", "text", "Назад", "action", "close");
		return "0|" + screen.append("</screen>");
	}

	private String subscribe(String terminal, Map<String, String> in) {
		String phone = in.getOrDefault("phone", "");
		Element service = find("service", in.get("service"));
		if (!phone.matches("\\d{9,12}") || service == null) {
			return "Неверный номер телефона или услуга";
		}
		for (String[] s : subscriptions) {
			if (s[0].equals(terminal) && s[1].equals(phone) && s[2].equals(in.get("service"))) {
				StringBuilder screen = new StringBuilder("<screen title=\"Подписки\">");
				tag(screen, "text", "value", "Номер " + phone + " уже подписан: " + service.getAttribute("n"));
				tag(screen, "left", "text", "Ок", "action", "close");
				return "0s|" + screen.append("</screen>");
			}
		}
		subscriptions.add(new String[] { terminal, phone, in.get("service") });
		return "0a|close;settings_sms";
	}

	private Element terminal(Map<String, String> in) {
		NodeList terminals = data.getElementsByTagName("terminal");
		for (int i = 0; i < terminals.getLength(); i++) {
			Element t = (Element) terminals.item(i);
			if (t.getAttribute("login").equals(in.get("login")) && md5(t.getAttribute("password")).equals(in.get("pwd"))
					&& (!in.containsKey("termid") || t.getAttribute("id").equals(in.get("termid")))) {
				return t;
			}
		}
		return null;
	}

	private String pay(Element terminal, Map<String, String> in) {
		String id = terminal.getAttribute("id");
		if (!md5(id + in.get("account") + in.get("trnid") + "j").equals(in.get("sign"))) {
			return reply(1, "Неверная подпись платежа", terminal, "");
		}
		Element operator = find("o", in.get("srvid"));
		if (operator == null) {
			return reply(1, "Неизвестная услуга", terminal, "");
		}
		Payment p = new Payment();
		p.terminal = id;
		p.account = in.get("account");
		p.trnid = in.get("trnid");
		p.operator = Integer.parseInt(in.get("srvid"));
		p.amount = Double.parseDouble(in.get("amount"));
		p.net = Double.parseDouble(in.get("amountnet"));
		p.usd = Double.parseDouble(in.get("curr"));
		if (p.net < number(operator, "pmi") || p.net > number(operator, "pma")) {
			return reply(1, "Сумма вне пределов оператора", terminal, "");
		}
		if (p.net > balance(terminal)) {
			return reply(1, "Недостаточно средств на балансе", terminal, "");
		}
		p.id = String.valueOf(nextPaymentId++);
		payments.add(p);
		StringBuilder tags = new StringBuilder();
		tag(tags, "cp", "pi", p.id);
		return reply(0, "Платеж " + p.id + " принят. Остаток: " + money(balance(terminal)), terminal, tags);
	}

	private String cancel(int version, Element terminal, Map<String, String> in) {
		Payment p = payment(terminal.getAttribute("id"), in.get("payid"));
		if (p == null || p.status != 1) {
			return reply(1, "Платеж нельзя отменить", terminal, "");
		}
		if ("2".equals(in.get("action"))) {
			p.account = in.get("caccount");
			p.status = 7;
			p.text = "Перепроведен на " + p.account;
		} else {
			p.status = 5;
			p.text = "Отменен";
		}
		// program 1 shows the text after its first character, the payment's new status
		String text = "Заявка на " + (p.status == 7 ? "исправление" : "отмену") + " платежа " + p.id + " принята";
		return reply(0, version == 1 ? p.status + text : text, terminal, "");
	}

	private String report(int version, Element terminal, Map<String, String> in) {
		String id = terminal.getAttribute("id");
		int type = Integer.parseInt(in.getOrDefault("r", "1"));
		int mask = Integer.parseInt(in.getOrDefault("t", "7"));
		String number = in.getOrDefault("n", "");
		Date from = day(in.get("d1"), false);
		Date to = day(in.getOrDefault("d2", in.get("d1")), true);
		List<Map<String, String>> rows = new ArrayList<>();
		Map<Integer, double[]> turnover = new LinkedHashMap<>();
		if (type == 3 || type == 6) {
			Date credited = day(terminal.getAttribute("credited"), false);
			if (!credited.before(from) && !credited.after(to)) {
				rows.add(row(terminal.getAttribute("owner"), number(terminal, "credit"), 0, 0, credited,
						"Кредит", id, 0, 1));
			}
		}
		for (Payment p : payments) {
			if (!p.terminal.equals(id) || p.date.before(from) || p.date.after(to) || !p.account.contains(number)
					|| (mask & stateBit(p.status)) == 0 || (type == 5 && p.status != 5 && p.status != 7)) {
				continue;
			}
			if (type == 1 || type == 2 || type == 5) {
				rows.add(row(p.account, p.amount, p.net, p.usd, p.date, p.text, p.id, p.operator, p.status));
			} else if (type == 3) {
				rows.add(row(p.account, p.net, p.net, p.usd, p.date, p.status == 5 ? "Отмена" : "Платеж", id, p.operator, p.status));
			} else if (type == 4 && p.status != 5) {
				double[] sums = turnover.computeIfAbsent(p.operator, k -> new double[4]);
				sums[0] += p.amount;
				sums[1] += p.net;
				sums[2] += p.usd;
				sums[3]++;
			}
		}
		for (Map.Entry<Integer, double[]> e : turnover.entrySet()) {
			double[] s = e.getValue();
			rows.add(row(find("o", String.valueOf(e.getKey())).getAttribute("n"), s[0], s[1], s[2], to, "", "", e.getKey(), (int) s[3]));
		}
		double[] totals = new double[4];
		for (Map<String, String> row : rows) {
			totals[0] += Double.parseDouble(row.get("r2"));
			totals[1] += Double.parseDouble(row.get("r3"));
			totals[2] += Double.parseDouble(row.get("usd"));
		}
		totals[3] = totals[0] - totals[1];
		int pageSize = Integer.parseInt(in.getOrDefault("ps", "20"));
		int first = (Integer.parseInt(in.getOrDefault("p", "1")) - 1) * pageSize;
		StringBuilder tags = new StringBuilder();
		for (Map<String, String> row : rows.subList(Math.min(first, rows.size()), Math.min(first + pageSize, rows.size()))) {
			tags.append("<rr");
			for (Map.Entry<String, String> a : row.entrySet()) {
				String name = a.getKey().equals("usd") ? (version == 1 ? "r8" : "r4")
						: a.getKey().equals("date") ? (version == 1 ? "r4" : "r8") : a.getKey();
				tags.append(' ').append(name).append("=\"").append(escape(a.getValue())).append('"');
			}
			tags.append("/>");
		}
		String head = " tc=\"" + rows.size() + "\" ts1=\"" + money(totals[0]) + "\" ts2=\"" + money(totals[1])
				+ "\" ts3=\"" + money(totals[2]) + "\" ts4=\"" + money(totals[3]) + "\"";
		return reply(0, rows.isEmpty() ? "Записей не найдено" : "Найдено записей: " + rows.size(), terminal, head, tags);
	}

	private static Map<String, String> row(String account, double amount, double net, double usd, Date date, String text,
			String from, int operator, int status) {
		Map<String, String> row = new LinkedHashMap<>();
		row.put("r1", account);
		row.put("r2", money(amount));
		row.put("r3", money(net));
		row.put("usd", money(usd));
		row.put("date", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(date));
		row.put("r5", from);
		row.put("r6", text);
		row.put("r7", String.valueOf(operator));
		row.put("st", String.valueOf(status));
		return row;
	}

	private static int stateBit(int status) {
		return status == 1 || status == 7 ? 1 : status == 2 || status == 6 ? 2 : 4;
	}

	private String mail(Element terminal) {
		Set<Integer> delivered = mailDelivered.computeIfAbsent(terminal.getAttribute("id"), k -> new HashSet<>());
		NodeList mails = data.getElementsByTagName("m");
		StringBuilder tags = new StringBuilder();
		int count = 0;
		for (int i = 0; i < mails.getLength(); i++) {
			if (delivered.add(i)) {
				Element m = (Element) mails.item(i);
				tag(tags, "m", "s", m.getAttribute("s"), "m", m.getAttribute("m"), "i", m.getAttribute("i"));
				count++;
			}
		}
		return reply(0, "Новых сообщений: " + count, terminal, tags);
	}

	private String accountInfo(Element terminal, Map<String, String> in) {
		Element operator = find("o", in.get("srvid"));
		if (operator == null || !"1".equals(operator.getAttribute("ibc"))) {
			return reply(1, "Проверка баланса абонента недоступна", terminal, "");
		}
		int count = 0;
		double sum = 0;
		for (Payment p : payments) {
			if (p.account.equals(in.get("account")) && String.valueOf(p.operator).equals(in.get("srvid")) && p.status != 5) {
				count++;
				sum += p.net;
			}
		}
		return reply(0, "Абонент " + in.get("account") + " (" + operator.getAttribute("n") + "): платежей " + count
				+ " на " + money(sum) + " сомон", terminal, "");
	}

	private String update(Element terminal, Map<String, String> in) {
		Element latest = (Element) data.getElementsByTagName("version").item(0);
		StringBuilder tags = new StringBuilder();
		tag(tags, "a", "c", ((Element) data.getElementsByTagName("about").item(0)).getAttribute("c"));
		if (compareVersions(latest.getAttribute("v"), in.getOrDefault("version", "0")) <= 0) {
			return reply(0, "У вас последняя версия " + in.get("version"), terminal, tags);
		}
		tag(tags, "u", "url", latest.getAttribute("url"));
		return reply(0, "Доступна новая версия " + latest.getAttribute("v"), terminal, tags);
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private double balance(Element terminal) {
		double balance = number(terminal, "credit");
		for (Payment p : payments) {
			if (p.terminal.equals(terminal.getAttribute("id")) && p.status != 5) {
				balance -= p.net;
			}
		}
		return balance;
	}

	private Payment payment(String terminal, String id) {
		for (Payment p : payments) {
			if (p.terminal.equals(terminal) && p.id.equals(id)) {
				return p;
			}
		}
		return null;
	}

	private Element find(String tag, String id) {
		NodeList list = data.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++) {
			if (((Element) list.item(i)).getAttribute("id").equals(id)) {
				return (Element) list.item(i);
			}
		}
		return null;
	}

	private void copy(String tag, StringBuilder out) {
		NodeList list = data.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++) {
			NamedNodeMap attributes = list.item(i).getAttributes();
			String[] pairs = new String[attributes.getLength() * 2];
			for (int j = 0; j < attributes.getLength(); j++) {
				pairs[2 * j] = attributes.item(j).getNodeName();
				pairs[2 * j + 1] = attributes.item(j).getNodeValue();
			}
			tag(out, tag, pairs);
		}
	}

	private static void tag(StringBuilder out, String name, String... pairs) {
		out.append('<').append(name);
		for (int i = 0; i < pairs.length; i += 2) {
			out.append(' ').append(pairs[i]).append("=\"").append(escape(pairs[i + 1])).append('"');
		}
		out.append("/>");
	}

	private String reply(int status, String message, Element terminal, CharSequence tags) {
		return reply(status, message, terminal, "", tags);
	}

	private String reply(int status, String message, Element terminal, String head, CharSequence tags) {
		int waiting = 0;
		if (terminal != null) {
			waiting = data.getElementsByTagName("m").getLength()
					- mailDelivered.getOrDefault(terminal.getAttribute("id"), new HashSet<>()).size();
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><r s=\"" + status + "\" m=\"" + escape(message) + "\" mc=\""
				+ waiting + "\"" + head + ">" + tags + "</r>";
	}

	private static double number(Element e, String attribute) {
		return Double.parseDouble(e.getAttribute(attribute));
	}

	static String money(double value) {
		return String.valueOf(Math.round(value * 100) / 100.0);
	}

	private static Date day(String text, boolean end) {
		try {
			Date d = new SimpleDateFormat("d.M.yyyy").parse(text);
			return end ? new Date(d.getTime() + 24L * 3600 * 1000 - 1) : d;
		} catch (ParseException | NullPointerException e) {
			return end ? new Date(Long.MAX_VALUE) : new Date(0);
		}
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
