/*
 * Stand-in for the inspections web service: the data it serves. Loads the seed file (users,
 * lookups, properties, templates, rating systems, inspections, media) with the JDK's DOM into
 * plain records, and keeps the writes the server stores (uploads, results, exceptions). Tests
 * read it through StubServer.data(); the server synchronizes on this object.
 */
package server;

import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Seed {

    /** One record: XML attributes are server-side facts, leaf children the fields sent, other children nested records. */
    public static final class Rec {
        public final String name;
        public final Map<String, String> attrs = new LinkedHashMap<>();
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final List<Rec> kids = new ArrayList<>();

        public Rec(String name) { this.name = name; }

        /** The field, else the attribute, else "". */
        public String get(String key) {
            String v = fields.get(key);
            return v != null ? v : attrs.getOrDefault(key, "");
        }

        public Rec put(String key, Object value) { fields.put(key, String.valueOf(value)); return this; }

        static Rec of(Element e) {
            Rec r = new Rec(e.getTagName());
            for (int i = 0; i < e.getAttributes().getLength(); i++) {
                Node a = e.getAttributes().item(i);
                r.attrs.put(a.getNodeName(), a.getNodeValue());
            }
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) continue;
                Element c = (Element) n;
                if (c.getAttributes().getLength() > 0 || hasElements(c)) r.kids.add(of(c));
                else r.fields.put(c.getTagName(), c.getTextContent());
            }
            return r;
        }

        private static boolean hasElements(Element e) {
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element) return true;
            return false;
        }
    }

    static final String EPOCH = "1970-01-01 00:00:00";
    /** A seed date counted from the day the server starts: today, today+N or today-N, then maybe a time. */
    private static final Pattern RELATIVE = Pattern.compile("today([+-]\\d+)?( [0-9:]+)?");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // Seeded sections, one list per child of <Seed>.
    public final List<Rec> users = new ArrayList<>();
    public final List<Rec> lookups = new ArrayList<>();
    public final List<Rec> properties = new ArrayList<>();
    public final List<Rec> ddProperties = new ArrayList<>();
    public final List<Rec> owners = new ArrayList<>();
    public final List<Rec> pha = new ArrayList<>();
    public final List<Rec> templates = new ArrayList<>();
    public final List<Rec> systems = new ArrayList<>();
    /** Every inspection; one without a user attribute is unassigned, one with finalized="1" is done. */
    public final List<Rec> inspections = new ArrayList<>();
    /** Original media and, after UploadData, every uploaded file. */
    public final List<Rec> media = new ArrayList<>();
    public final List<Rec> attachments = new ArrayList<>();
    // Stored by writes only.
    public final List<Rec> results = new ArrayList<>();
    public final List<Rec> exceptions = new ArrayList<>();

    private long lastIssued, lastStamp;
    long nextId = 1;

    public static Seed load(Path file) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        Element root = f.newDocumentBuilder().parse(file.toFile()).getDocumentElement();
        Seed s = new Seed();
        Map<String, List<Rec>> sections = Map.ofEntries(Map.entry("Users", s.users),
                Map.entry("UserDefinedValues", s.lookups), Map.entry("Properties", s.properties),
                Map.entry("DDProperties", s.ddProperties), Map.entry("Owners", s.owners),
                Map.entry("PHA", s.pha), Map.entry("Templates", s.templates), Map.entry("Systems", s.systems),
                Map.entry("Inspections", s.inspections), Map.entry("Media", s.media),
                Map.entry("Attachments", s.attachments));
        LocalDate today = LocalDate.now();
        for (Rec section : Rec.of(root).kids) {
            resolveDates(section, today);
            List<Rec> list = sections.get(section.name);
            if (list == null) throw new IllegalArgumentException("Unknown seed section " + section.name);
            list.addAll(section.kids);
        }
        for (Rec i : s.inspections) {
            List<Rec> overrides = new ArrayList<>(i.kids);
            i.kids.clear();
            s.addDetails(i);
            for (Rec o : overrides)
                for (Rec d : i.kids)
                    if (d.get("iTreeOrder").equals(o.get("iTreeOrder"))) d.fields.putAll(o.fields);
            s.nextId = Math.max(s.nextId, Long.parseLong(i.get("hMy")) + 1);
        }
        return s;
    }

    private static void resolveDates(Rec r, LocalDate today) {
        for (Map<String, String> values : List.of(r.attrs, r.fields)) {
            values.replaceAll((k, v) -> {
                Matcher m = RELATIVE.matcher(v);
                if (!m.matches()) return v;
                LocalDate day = m.group(1) == null ? today : today.plusDays(Long.parseLong(m.group(1)));
                return day + (m.group(2) == null ? "" : m.group(2));
            });
        }
        r.kids.forEach(k -> resolveDates(k, today));
    }

    /** A RequestDate to hand out: never earlier than a change already stamped. */
    String issue() {
        lastIssued = Math.max(Instant.now().getEpochSecond(), Math.max(lastIssued, lastStamp));
        return format(lastIssued);
    }

    /** The change time of a write: later than every RequestDate handed out, so the change is seen. */
    public String stamp() {
        lastStamp = Math.max(Instant.now().getEpochSecond(), Math.max(lastStamp, lastIssued + 1));
        return format(lastStamp);
    }

    private static String format(long seconds) {
        return STAMP.format(LocalDateTime.ofInstant(Instant.ofEpochSecond(seconds), ZoneId.systemDefault()));
    }

    public Rec user(String username) {
        for (Rec u : users) if (u.get("username").equalsIgnoreCase(username)) return u;
        return null;
    }

    public Rec inspection(String hMy) {
        for (Rec i : inspections) if (i.get("hMy").equals(hMy)) return i;
        return null;
    }

    /** Every record named name in the lists, at any depth. */
    static List<Rec> all(List<Rec> roots, String name) {
        List<Rec> out = new ArrayList<>();
        for (Rec r : roots) {
            if (r.name.equals(name)) out.add(r);
            out.addAll(all(r.kids, name));
        }
        return out;
    }

    static Rec find(List<Rec> recs, String key, String value) {
        for (Rec r : recs) if (r.get(key).equals(value)) return r;
        return null;
    }

    /** The entity an inspection points at (PointerType codes of DataClasses.Inspection). */
    Rec pointee(String type, String id) {
        switch (type) {
            case "3": return find(all(properties, "Property"), "hMy", id);
            case "239": return find(all(properties, "Building"), "hMy", id);
            case "4": return find(all(properties, "Unit"), "hMy", id);
            case "28": return find(all(properties, "Asset"), "Id", id);
            case "567": return find(all(properties, "Room"), "Id", id);
            case "20015": return find(all(ddProperties, "Property"), "hMy", id);
            case "20016": return find(all(ddProperties, "Unit"), "hMy", id);
            default: return null;
        }
    }

    /** The property (or DD property) record above an entity. */
    Rec propertyOf(String type, Rec e) {
        if (type.equals("3") || type.equals("20015")) return e;
        if (type.equals("20016")) return find(ddProperties, "hMy", e.get("hDDProperty"));
        return find(properties, "hMy", e.get("hProperty"));
    }

    Rec templateHeader(String rootDetail) {
        for (Rec t : templates)
            if (t.name.equals("TemplateHeader") && t.get("hRootDetail").equals(rootDetail)) return t;
        return null;
    }

    List<Rec> templateDetails(String template) {
        List<Rec> out = new ArrayList<>();
        for (Rec t : templates) if (t.name.equals("Detail") && t.get("hTemplate").equals(template)) out.add(t);
        out.sort(Comparator.comparingInt(d -> Integer.parseInt(d.get("iTreeOrder"))));
        return out;
    }

    /** Items of a rating, responsibility or observation system ("Rating", "Resp", "Observation"), in XRef order. */
    List<Rec> items(String kind, String header) {
        List<Rec> xrefs = new ArrayList<>();
        for (Rec x : systems)
            if (x.name.equals(kind + "XRef") && x.get("h" + kind + "Header").equals(header)) xrefs.add(x);
        xrefs.sort(Comparator.comparingInt(x -> Integer.parseInt(x.get("iOrder"))));
        List<Rec> out = new ArrayList<>();
        for (Rec x : xrefs) {
            for (Rec i : systems)
                if (i.name.equals(kind + "Item") && i.get("hMy").equals(x.get("h" + kind + "Item"))) out.add(i);
        }
        return out;
    }

    private static String join(List<Rec> recs, String key, int minus) {
        List<String> out = new ArrayList<>();
        for (Rec r : recs) out.add(minus == 0 ? r.get(key) : String.valueOf(Integer.parseInt(r.get(key)) - minus));
        return String.join("^", out);
    }

    /** Detail id of an inspection's checklist item: hMy * 100 + iTreeOrder. */
    static long detailId(String hMy, String treeOrder) {
        return Long.parseLong(hMy) * 100 + Long.parseLong(treeOrder);
    }

    /** Builds the inspection's checklist from its template, as GetInspections sends it. */
    void addDetails(Rec insp) {
        String hMy = insp.get("hMy");
        Map<String, String> orderOf = new LinkedHashMap<>();
        List<Rec> tds = templateDetails(insp.get("Templatehmy"));
        for (Rec t : tds) orderOf.put(t.get("hMy"), t.get("iTreeOrder"));
        for (Rec t : tds) {
            String order = t.get("iTreeOrder"), parent = orderOf.get(t.get("hParent"));
            Rec d = new Rec("Detail").put("hMy", detailId(hMy, order))
                    .put("hParent", parent == null ? 0 : detailId(hMy, parent))
                    .put("Required", t.get("bRequired")).put("Name", t.get("Name"));
            List<Rec> ratings = items("Rating", t.get("hRatingHeader"));
            Rec header = find(all(systems, "RatingHeader"), "hMy", t.get("hRatingHeader"));
            d.put("RatingName", header == null ? "" : header.get("sName"));
            d.put("sListValues", ratings.isEmpty() ? t.get("ListValues") : join(ratings, "sRatingValue", 0));
            d.put("BaseRatings", ratings.isEmpty() ? "" : join(ratings, "iBaseRating", 1));
            d.put("sValue", t.get("DefaultValue")).put("sRatingDataType", t.get("RatingsDataType"))
                    .put("Criteria", t.get("sCriteria")).put("sResponsibility", "")
                    .put("sRespListValues", join(items("Resp", t.get("hRespHeader")), "sRespValue", 0))
                    .put("RespHeaderId", t.get("hRespHeader").isEmpty() ? "0" : t.get("hRespHeader"))
                    .put("sNote", "").put("iTreeOrder", order);
            List<Rec> obs = items("Observation", t.get("hObservationHeader"));
            if (!obs.isEmpty()) {
                d.put("ObservationList", join(obs, "sObservationValue", 0)).put("SelectedObservations", "")
                        .put("ObservationAmounts", join(obs, "dChargeAmount", 0))
                        .put("ObservationVariables", join(obs, "bVariableCharge", 0))
                        .put("ObservationRequirePhoto", join(obs, "bRequirePhoto", 0))
                        .put("ObservationWorkOrderTemplates", join(obs, "hWorkOrderTemplate", 0));
            }
            insp.kids.add(d);
        }
    }
}
