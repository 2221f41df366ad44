/*
 * Stand-in for the inspections web service the app syncs with. Listens on 127.0.0.1 with the
 * JDK's com.sun.net.httpserver, takes each form-encoded POST (Operation, Param1, Param2 and the
 * credentials; in cloud mode the URL path names the operation), checks the user, and answers with
 * the XML reply the app's XML handlers read, computed from the seed data (Seed) and the request.
 * Writes (new, assigned and finalized inspections, uploads, exceptions, PHA data) change that data.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.xml.parsers.DocumentBuilderFactory;
import org.xml.sax.InputSource;
import server.Seed.Rec;

public final class StubServer {
    static final String SERVER_VERSION = "7.4";

    /** Cloud URL paths (before "?loginalias=") and the operation each names, as XML/SAX.java builds them. */
    private static final Map<String, String> PATHS = Map.ofEntries(Map.entry("login", "Login"),
            Map.entry("userdefined/get", "GetUserDefinedValues"), Map.entry("inspection/get", "GetInspections"),
            Map.entry("inspection/verify", "VerifyInspections"),
            Map.entry("inspection/getunassigned", "GetUnassignedInspections"),
            Map.entry("inspection/assign", "AssignInspections"), Map.entry("inspection/create", "CreateInspections"),
            Map.entry("inspection/createlocal", "CreateLocallyCreatedInspection"),
            Map.entry("inspection/update", "UpdateInspections"), Map.entry("media/create", "UploadData"),
            Map.entry("exception/create", "UploadExceptions"),
            Map.entry("entity/propertyunitinfo/get", "GetPropertyUnitInfo"),
            Map.entry("entity/propertysecurity/get", "GetPropertySecurity"),
            Map.entry("entity/ddpropertyunitinfo/get", "GetDDPropertyUnitInfo"),
            Map.entry("entity/ddpropertyunitinfo/verify", "VerifyDDPropertiesAndDDUnits"),
            Map.entry("template/verify", "VerifyInspectionTemplates"), Map.entry("template/get", "GetInspectionTemplates"),
            Map.entry("template/rating/get", "GetRatingSystems"),
            Map.entry("template/responsibility/get", "GetResponsibilitySystems"),
            Map.entry("template/observation/get", "GetObservationSystems"),
            Map.entry("template/attachments/get", "GetTemplateAttachments"),
            Map.entry("entity/tenant/get", "GetTenantInfo"), Map.entry("entity/unittenants/get", "GetUnitTenants"),
            Map.entry("entity/pha/get", "GetPHAInfo"), Map.entry("entity/pha/update", "UpdatePHAInfo"),
            Map.entry("entity/owner/get", "GetOwnerInfo"),
            Map.entry("media/originalmediaids/get", "GetOriginalMediaIds"),
            Map.entry("media/originalmedia/get", "GetOriginalMedia"),
            Map.entry("media/originalimageids/get", "GetOriginalImagesIds"),
            Map.entry("media/originalimage/get", "GetOriginalImage"));

    /** Request fields a new inspection takes over (CreateInspections, CreateLocallyCreatedInspection). */
    private static final String[] COPIED = {"ScheduledDate", "ScheduledTime", "RequestedDate", "PointerType",
            "PointerId", "Templatehmy", "InspectionType", "EstimatedDuration", "Notes", "UserDefined0",
            "UserDefined1", "UserDefined2", "UserDefined3", "UserDefined4", "Bedrooms", "StructureType",
            "YearBuilt", "Baths", "MobilityAccess", "HearingAccess", "VisualAccess"};

    private final HttpServer http;
    private final ExecutorService pool;
    private final Seed seed;
    /** The scheduled date each GetInspections RequestDate was handed out for, by user and date. */
    private final Map<String, String> servedDates = new HashMap<>();

    /** A reply with a positive ErrorCode. */
    private static final class Fault extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fault(int code, String message) { super(message); this.code = code; }
    }

    private StubServer(HttpServer http, ExecutorService pool, Seed seed) {
        this.http = http;
        this.pool = pool;
        this.seed = seed;
    }

    public static StubServer start(int port, Path seedFile) throws IOException {
        Seed seed;
        try {
            seed = Seed.load(seedFile);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot read seed " + seedFile + ": " + e.getMessage(), e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService pool = Executors.newCachedThreadPool();
        StubServer s = new StubServer(http, pool, seed);
        http.createContext("/", s::handle);
        http.setExecutor(pool);
        http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The served data, with everything written so far; synchronize on it while reading. */
    public Seed data() { return seed; }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java server.StubServer <port> <seed file>");
            System.exit(2);
        }
        System.out.println(start(Integer.parseInt(args[0]), Path.of(args[1])).url());
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!ex.getRequestMethod().equals("POST")) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String op = form.get("Operation");
            if (op == null) {
                String path = ex.getRequestURI().getPath();
                op = "";
                for (Map.Entry<String, String> e : PATHS.entrySet())
                    if (path.equals("/" + e.getKey()) || path.endsWith("/" + e.getKey())) op = e.getValue();
            }
            String reply;
            synchronized (seed) {
                reply = answer(op, form, ex.getRequestHeaders().getFirst("Authorization"));
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
        }
    }

    private Rec authenticate(Map<String, String> form, String authorization) {
        String bearer = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
        for (Rec u : seed.users) {
            String token = u.get("token");
            if (!token.isEmpty() && (token.equals(bearer) || token.equals(form.get("AuthenticationToken")))) return u;
        }
        Rec u = seed.user(form.getOrDefault("Username", ""));
        return u != null && u.get("password").equals(form.get("Password")) ? u : null;
    }

    String answer(String op, Map<String, String> form, String authorization) {
        Rec user = authenticate(form, authorization);
        String wipe = user == null || user.get("wipeAction").isEmpty() ? "1" : user.get("wipeAction");
        Xml body = new Xml();
        int code = 0;
        String message = "";
        try {
            if (user == null) throw new Fault(1, "Invalid user name or password.");
            reply(op, form.get("Param1"), form.get("Param2"), user, body);
        } catch (Fault f) {
            code = f.code;
            message = f.getMessage();
        } catch (RuntimeException e) {
            code = 2;
            message = "Bad request for " + op + ": " + e;
        }
        Xml out = new Xml();
        out.sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        out.open(op + "Response").leaf("ErrorCode", code).leaf("ErrorMessage", message).leaf("WipeAction", wipe)
                .leaf("ServerVersion", SERVER_VERSION);
        if (code == 0) out.sb.append(body.sb);
        return out.close(op + "Response").sb.toString();
    }

    private void reply(String op, String p1, String p2, Rec user, Xml out) {
        String name = user.get("username");
        String since = p2 == null || p2.isEmpty() ? Seed.EPOCH : p2;
        switch (op) {
            case "Login": {
                String ms = user.get("autoSyncMs");
                out.leaf("Response", "Welcome, " + name + "!" + (ms.isEmpty() ? "" : "," + ms));
                break;
            }
            case "GetUserDefinedValues":
                seed.lookups.forEach(out::rec);
                break;
            case "GetInspections": {
                // A request date covers the scheduled date it was handed out for; asked for
                // another date, the reply holds every inspection of that date.
                String from = String.valueOf(p1).equals(servedDates.get(name + " " + since)) ? since : Seed.EPOCH;
                String issued = seed.issue();
                servedDates.put(name + " " + issued, String.valueOf(p1));
                out.leaf("RequestDate", issued).open("InspectionList");
                for (Rec i : seed.inspections)
                    if (held(i, name) && onDate(i, p1) && newer(i, from)) out.rec(i);
                out.close("InspectionList");
                break;
            }
            case "VerifyInspections": {
                List<String> gone = new ArrayList<>();
                for (String id : ids(p1)) if (!held(seed.inspection(id), name)) gone.add(id);
                out.leaf("hMysToDelete", String.join("^", gone));
                break;
            }
            case "GetUnassignedInspections":
                for (Rec i : seed.inspections)
                    if (i.get("user").isEmpty() && !i.get("finalized").equals("1") && onDate(i, p1)) out.rec(unassigned(i));
                break;
            case "AssignInspections":
                for (String id : ids(p1)) {
                    Rec i = seed.inspection(id);
                    boolean ok = i != null && !i.get("finalized").equals("1")
                            && (i.get("user").isEmpty() || i.get("user").equalsIgnoreCase(name));
                    if (ok && i.get("user").isEmpty()) {
                        i.attrs.put("user", name);
                        i.attrs.put("changed", seed.stamp());
                    }
                    out.open("Result").leaf("Id", id).leaf("ResultCode", ok ? 1 : 0).close("Result");
                }
                break;
            case "CreateInspections":
                for (Rec r : parse(p1).kids) {
                    Rec i = create(r, name);
                    out.open("Result").leaf("Id", r.get("TempId")).leaf("ResultCode", i == null ? 0 : 1).close("Result");
                }
                break;
            case "CreateLocallyCreatedInspection": {
                Rec r = parse(p1);
                Rec i = create(r, name);
                out.open("Result").leaf("Id", r.get("TempId"));
                if (i == null) {
                    out.leaf("NewId", 0).leaf("DetailsNewIds", "").leaf("ResultCode", 0)
                            .leaf("ErrorMessage", "Unknown inspected entity or template");
                } else {
                    Set<String> orders = new LinkedHashSet<>();
                    for (Rec d : Seed.all(r.kids, "TemplateDetail")) orders.add(d.get("iTreeOrder"));
                    for (Rec d : i.kids) orders.add(d.get("iTreeOrder"));
                    List<String> pairs = new ArrayList<>();
                    for (String o : orders) pairs.add(o + ":" + Seed.detailId(i.get("hMy"), o));
                    out.leaf("NewId", i.get("hMy")).leaf("DetailsNewIds", String.join("^", pairs)).leaf("ResultCode", 1);
                }
                out.close("Result");
                break;
            }
            case "UploadData":
                for (Rec f : parse(p1).kids) out.open("Result").leaf("DetailId", f.get("DetailID"))
                        .leaf("DataNumber", f.get("DataNumber")).leaf("ResultCode", upload(f, name)).close("Result");
                break;
            case "UpdateInspections":
                for (Rec r : parse(p1).kids) {
                    Rec i = seed.inspection(r.get("hMy"));
                    boolean ok = i != null && i.get("user").equalsIgnoreCase(name);
                    if (ok) finalize(i, r, name);
                    out.open("Result").leaf("Id", r.get("hMy")).leaf("ResultCode", ok ? 1 : 0)
                            .leaf("ErrorMessage", ok ? "" : "Inspection " + r.get("hMy") + " is not assigned to " + name)
                            .close("Result");
                }
                break;
            case "UploadExceptions":
                for (Rec e : parse(p1).kids) {
                    e.attrs.put("user", name);
                    seed.exceptions.add(e);
                    out.open("Result").leaf("Id", e.get("Id")).leaf("ResultCode", 1).close("Result");
                }
                break;
            case "GetPropertyUnitInfo": {
                String[] a = (p1 + "^^").split("\\^", -1);
                List<Rec> props = new ArrayList<>();
                for (Rec p : seed.properties)
                    if (newer(p, since) && (a[2].isEmpty() || p.get("Code").equalsIgnoreCase(a[2]))) props.add(p);
                page(out, props, Integer.parseInt(a[0]), Integer.parseInt(a[1]));
                break;
            }
            case "GetDDPropertyUnitInfo": {
                String[] a = (p1 + "^").split("\\^", -1);
                List<Rec> props = new ArrayList<>();
                for (Rec p : seed.ddProperties) if (newer(p, since)) props.add(p);
                page(out, props, Integer.parseInt(a[0]), Integer.parseInt(a[1]));
                break;
            }
            case "GetPropertySecurity":
                for (Rec p : seed.properties) out.open("PropertySecurityID").leaf("hMy", p.get("hMy")).close("PropertySecurityID");
                break;
            case "VerifyDDPropertiesAndDDUnits": {
                String[] a = (p1 + ";").split(";", -1);
                out.leaf("ddPropertiesIdsToDelete", missing(ids(a[0]), Seed.all(seed.ddProperties, "Property")))
                        .leaf("ddUnitsIdsToDelete", missing(ids(a[1]), Seed.all(seed.ddProperties, "Unit")));
                break;
            }
            case "VerifyInspectionTemplates": {
                List<String> gone = new ArrayList<>();
                for (String id : ids(p1)) if (seed.templateHeader(id) == null) gone.add(id);
                out.leaf("hMysToDelete", String.join("^", gone));
                seed.templates.stream().filter(t -> !t.name.equals("Detail")).forEach(out::rec);
                break;
            }
            case "GetInspectionTemplates": {
                Set<String> held = ids(p1);
                out.leaf("RequestDate", seed.issue());
                for (Rec h : seed.templates) {
                    if (!h.name.equals("TemplateHeader") || (held.contains(h.get("hRootDetail")) && !newer(h, since))) continue;
                    out.open("InspectionTemplate");
                    seed.templateDetails(h.get("hRootDetail")).forEach(out::rec);
                    out.close("InspectionTemplate");
                }
                break;
            }
            case "GetRatingSystems":
                systems(out, "Rating", ids(p1));
                break;
            case "GetResponsibilitySystems":
                systems(out, "Resp", ids(p1));
                break;
            case "GetObservationSystems":
                systems(out, "Observation", ids(p1));
                break;
            case "GetTenantInfo": {
                Set<String> wanted = ids(p1);
                for (Rec t : Seed.all(seed.properties, "Tenant")) if (wanted.contains(t.get("hMyPerson"))) out.rec(t);
                break;
            }
            case "GetUnitTenants": {
                String[] a = p1.contains("^") ? p1.split("\\^") : new String[] {p1, null};
                for (Rec t : Seed.all(seed.properties, "Tenant"))
                    if ((a[0].equals("0") || t.get("hUnit").equals(a[0])) && (a[1] == null || t.get("hProperty").equals(a[1])))
                        out.rec(t);
                break;
            }
            case "GetPHAInfo": {
                Set<String> units = new LinkedHashSet<>();
                for (String id : ids(p1)) {
                    Rec i = seed.inspection(id);
                    if (i == null) continue;
                    String type = i.get("PointerType");
                    Rec e = seed.pointee(type, i.get("PointerId"));
                    if (type.equals("4")) units.add(i.get("PointerId"));
                    else if (e != null && (type.equals("28") || type.equals("567"))) units.add(e.get("hUnit"));
                }
                Set<String> tenants = new LinkedHashSet<>();
                for (Rec t : Seed.all(seed.properties, "Tenant")) if (units.contains(t.get("hUnit"))) tenants.add(t.get("hMyPerson"));
                for (Rec r : seed.pha)
                    if (r.name.equals("PHAUnit") ? units.contains(r.get("Id")) : tenants.contains(r.get("Id"))) out.rec(r);
                break;
            }
            case "UpdatePHAInfo":
                for (Rec u : parse(p1).kids) {
                    String id = u.get("hMy");
                    boolean ok = Seed.find(Seed.all(seed.properties, "Unit"), "hMy", id) != null;
                    if (ok) {
                        Rec r = null;
                        for (Rec x : seed.pha) if (x.name.equals("PHAUnit") && x.get("Id").equals(id)) r = x;
                        if (r == null) seed.pha.add(r = new Rec("PHAUnit").put("Id", id));
                        for (Map.Entry<String, String> e : u.fields.entrySet()) if (!e.getKey().equals("hMy")) r.put(e.getKey(), e.getValue());
                    }
                    out.open("Result").leaf("Id", id).leaf("ResultCode", ok ? 1 : 0).close("Result");
                }
                break;
            case "GetOwnerInfo": {
                Set<String> units = ids(p1);
                for (Rec o : seed.owners) if (units.contains(o.get("hUnit"))) out.rec(o);
                break;
            }
            case "GetOriginalMediaIds":
            case "GetOriginalImagesIds": {
                String[] a = p1.split("\\^");
                String type = a.length > 3 ? a[3] : "1";
                List<String> found = new ArrayList<>();
                for (Rec m : seed.media)
                    if (m.get("hInspection").equals(a[0]) && m.get("hDetail").equals(a[1]) && m.get("type").equals(type))
                        found.add(m.get("Id"));
                if (!found.isEmpty()) out.leaf("idList", String.join("^", found));
                break;
            }
            case "GetOriginalMedia":
            case "GetOriginalImage": {
                Rec m = Seed.find(seed.media, "Id", p1);
                if (m == null) throw new Fault(3, "Unknown media id " + p1);
                out.open("File").leaf("FileExtension", m.get("FileExtension")).leaf("Data", m.get("Data"))
                        .leaf("sNotes", m.get("sNotes")).close("File");
                break;
            }
            case "GetTemplateAttachments": {
                Set<String> wanted = ids(p1);
                for (Rec a : seed.attachments) if (wanted.contains(a.get("hTemplate"))) out.rec(a);
                break;
            }
            default:
                throw new Fault(2, "Unknown operation " + op);
        }
    }

    private static boolean held(Rec i, String user) {
        return i != null && i.get("user").equalsIgnoreCase(user) && !i.get("finalized").equals("1");
    }

    private static boolean onDate(Rec i, String date) {
        return date == null || date.isEmpty() || i.get("ScheduledDate").equals(date);
    }

    /** Changed after the request date; a record without a change time always counts as changed. */
    private static boolean newer(Rec r, String since) {
        String changed = r.attrs.get("changed");
        return changed == null || changed.compareTo(since) > 0;
    }

    private static Set<String> ids(String caretList) {
        Set<String> out = new LinkedHashSet<>();
        if (caretList != null) for (String s : caretList.split("\\^")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    private static String missing(Set<String> ids, List<Rec> known) {
        List<String> out = new ArrayList<>();
        for (String id : ids) if (Seed.find(known, "hMy", id) == null) out.add(id);
        return String.join("^", out);
    }

    private static Rec parse(String xml) {
        try {
            return Rec.of(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement());
        } catch (Exception e) {
            throw new Fault(2, "Param1 is not an XML document: " + e.getMessage());
        }
    }

    /** One page of a property/unit load: page 0 holds every property in scope, each page a slice of their units. */
    private void page(Xml out, List<Rec> props, int offset, int size) {
        List<Rec> units = new ArrayList<>();
        for (Rec p : props) for (Rec k : p.kids) if (k.name.equals("Unit")) units.add(k);
        int from = Math.min(Math.max(offset, 0), units.size());
        int to = size <= 0 ? units.size() : Math.min(units.size(), from + size);
        out.leaf("RequestDate", seed.issue()).leaf("has_more", to < units.size() ? 1 : 0).leaf("total_records", units.size());
        if (offset == 0) {
            for (Rec p : props) {
                out.open("Property");
                p.fields.forEach(out::leaf);
                for (Rec k : p.kids) if (!k.name.equals("Unit")) out.rec(k);
                out.close("Property");
            }
        }
        units.subList(from, to).forEach(out::rec);
    }

    private void systems(Xml out, String kind, Set<String> headers) {
        Set<Rec> items = new LinkedHashSet<>();
        for (String h : headers) items.addAll(seed.items(kind, h));
        for (Rec r : seed.systems) if (r.name.equals(kind + "Header") && headers.contains(r.get("hMy"))) out.rec(r);
        items.forEach(out::rec);
        for (Rec r : seed.systems) if (r.name.equals(kind + "XRef") && headers.contains(r.get("h" + kind + "Header"))) out.rec(r);
    }

    /** An unassigned inspection as GetUnassignedInspections lists it, with codes and address looked up. */
    private Rec unassigned(Rec i) {
        String type = i.get("PointerType");
        Rec e = seed.pointee(type, i.get("PointerId"));
        List<Rec> units = Seed.all(seed.properties, "Unit");
        Rec unit = type.equals("4") ? e : e != null && !e.get("hUnit").isEmpty() ? Seed.find(units, "hMy", e.get("hUnit")) : null;
        Rec building = type.equals("239") ? e
                : unit != null ? Seed.find(Seed.all(seed.properties, "Building"), "hMy", unit.get("hBuilding")) : null;
        Rec property = e == null ? null : seed.propertyOf(type, e);
        Rec address = e != null && !e.get("Address1").isEmpty() ? e : property;
        Rec tenant = Seed.find(Seed.all(seed.properties, "Tenant"), "hMyPerson", i.get("ContactId").split("\\^")[0]);
        Rec header = seed.templateHeader(i.get("Templatehmy"));
        Rec u = new Rec("UnassignedInspection").put("hMy", i.get("hMy")).put("bAssigned", 0)
                .put("PropertyCode", i.get("PropertyCode")).put("BuildingCode", code(building)).put("UnitCode", code(unit))
                .put("AssetCode", type.equals("28") ? code(e) : "").put("RoomCode", type.equals("567") ? code(e) : "")
                .put("TenantCode", tenant == null ? "" : tenant.get("TenantCode"))
                .put("TemplateCode", header == null ? "" : header.get("sName")).put("InspectionEntity", type);
        for (String k : new String[] {"InspectionType", "ScheduledDate", "ScheduledTime", "Notes", "UserDefined0",
                "UserDefined1", "UserDefined2", "UserDefined3", "UserDefined4"}) u.put(k, i.get(k));
        u.put("PrimaryPhone", tenant == null ? "" : tenant.get("PhoneNumber1")).put("Email", "");
        for (String k : new String[] {"Address1", "Address2", "City", "State", "ZipCode"})
            u.put(k, address == null ? "" : address.get(k));
        return u.put("Duration", i.get("EstimatedDuration"));
    }

    private static String code(Rec r) { return r == null ? "" : r.get("Code"); }

    /** Stores a requested or locally created inspection for the user; null when its entity or template is unknown. */
    private Rec create(Rec req, String user) {
        String type = req.get("PointerType");
        Rec e = seed.pointee(type, req.get("PointerId"));
        if (e == null || seed.templateHeader(req.get("Templatehmy")) == null) return null;
        Rec property = seed.propertyOf(type, e);
        Rec i = new Rec("Inspection").put("hMy", seed.nextId++).put("PropertyCode", code(property));
        i.attrs.put("user", user);
        i.attrs.put("changed", seed.stamp());
        for (String k : COPIED) {
            if (!req.fields.containsKey(k)) continue;
            String v = req.get(k);
            if (k.endsWith("Date") && v.matches("\\d\\d/\\d\\d/\\d{4}.*"))
                v = v.substring(6, 10) + "-" + v.substring(0, 2) + "-" + v.substring(3, 5);  // MM/dd/yyyy
            else if (k.equals("ScheduledTime")) v = v.replace(" ", "");                     // hh:mm aa
            else if (k.endsWith("Access")) v = v.equals("1") || v.equalsIgnoreCase("true") ? "True" : "False";
            i.put(k, v);
        }
        String contacts = req.get("ContactIds");
        i.put("ContactId", !contacts.isEmpty() ? contacts : req.get("ContactId").isEmpty() ? "0" : req.get("ContactId"));
        i.put("DueDate", "0001-01-01");  // a request names no due date
        seed.addDetails(i);
        seed.inspections.add(i);
        return i;
    }

    /** Stores one uploaded file as media of its inspection (named "<hMy>_..."); returns the ResultCode. */
    private int upload(Rec f, String user) {
        String file = f.get("FileName");
        Rec i = seed.inspection(file.contains("_") ? file.substring(0, file.indexOf('_')) : file);
        if (i == null || !i.get("user").equalsIgnoreCase(user))
            throw new Fault(3, "File " + file + " does not belong to an inspection of " + user);
        String data = f.get("Data").replaceAll("\\s", "");
        try {
            Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException ex) {
            throw new Fault(3, "File " + file + " has no valid Base64 data");
        }
        int id = 1;
        for (Rec m : seed.media) id = Math.max(id, Integer.parseInt(m.get("Id")) + 1);
        Rec m = new Rec("Media");
        m.attrs.put("Id", String.valueOf(id));
        m.attrs.put("hInspection", i.get("hMy"));
        m.attrs.put("hDetail", f.get("DetailID"));
        m.attrs.put("type", f.get("FileType").equals("voice") ? "0" : "1");
        m.attrs.put("user", user);
        m.fields.putAll(f.fields);
        m.put("Data", data);
        seed.media.add(m);
        return 1;
    }

    /** Stores an inspection's results (UpdateInspections) and closes it, so it is no longer handed out. */
    private void finalize(Rec i, Rec result, String user) {
        result.attrs.put("user", user);
        seed.results.add(result);
        i.attrs.put("finalized", "1");
        i.attrs.put("changed", seed.stamp());
        if (result.fields.containsKey("InspectedDate")) i.put("InspectedDate", result.get("InspectedDate"));
        for (String[] s : new String[][] {{"PrimaryStatus", "PrimaryStatusId"}, {"SecondaryStatus", "SecondaryStatusId"},
                {"SeverityValue", "SeverityId"}}) {
            for (Rec status : Seed.all(result.kids, s[0])) if (!status.get("Id").isEmpty()) i.put(s[1], status.get("Id"));
        }
        for (Rec d : Seed.all(result.kids, "Detail")) {
            Rec mine = Seed.find(i.kids, "hMy", d.get("hMy"));
            if (mine == null) continue;
            for (String k : new String[] {"sValue", "sNote", "sResponsibility", "isUpdated"})
                if (d.fields.containsKey(k)) mine.put(k, d.get(k));
            if (d.fields.containsKey("CheckedObservationList") && mine.fields.containsKey("ObservationList"))
                mine.put("SelectedObservations", d.get("CheckedObservationList"));
        }
    }

    /** Minimal XML text writer; every value is escaped. */
    private static final class Xml {
        final StringBuilder sb = new StringBuilder();

        Xml open(String name) { sb.append('<').append(name).append('>'); return this; }

        Xml close(String name) { sb.append("</").append(name).append('>'); return this; }

        Xml leaf(String name, Object value) {
            open(name);
            String v = String.valueOf(value);
            for (int k = 0; k < v.length(); k++) {
                char c = v.charAt(k);
                sb.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : String.valueOf(c));
            }
            return close(name);
        }

        /** A record with its fields and nested records; its attributes stay on the server. */
        Xml rec(Rec r) {
            open(r.name);
            r.fields.forEach(this::leaf);
            r.kids.forEach(this::rec);
            return close(r.name);
        }
    }
}
