// Stand-in for the app's server: the geofencing endpoints (login, projects, terms, KML zones,
// alerts, positions, presence, action rules, zone attachments).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class Geofencing {

    private Geofencing() {
    }

    static void register(StubServer s) {
        s.open("POST Account/pre_authenticate", call -> {
            JsonObject user = user(s, call.json().getAsJsonObject());
            if (user == null) {
                return StubServer.error(400, "Wrong e-mail or password");
            }
            JsonArray projects = new JsonArray();
            for (JsonElement id : user.getAsJsonArray("Projects")) {
                projects.add(summary(s.project(id.getAsInt())));
            }
            return s.json(projects);
        });
        s.open("POST Account/Authenticate", call -> {
            JsonObject auth = call.json().getAsJsonObject();
            JsonObject user = user(s, auth);
            int projectId = auth.get("ProjectId").getAsInt();
            if (user == null || !member(user, projectId)) {
                return StubServer.error(400, "Wrong e-mail, password or project");
            }
            return token(s, s.login(user, projectId));
        });
        s.open("GET account/get_terms", call -> {
            String terms = new String(Files.readAllBytes(new File(s.data, "terms.txt").toPath()), StandardCharsets.UTF_8);
            String text = StubServer.md5(terms).equals(call.query.get("md5")) ? "" : terms;
            return new StubServer.Reply(200, "text/plain", text.getBytes(StandardCharsets.UTF_8));
        });
        s.route("POST Account/Logout", call -> {
            s.sessions.values().remove(call.session);
            return ok();
        });
        s.route("GET AccountSettings/MyProjects", call -> {
            JsonArray projects = new JsonArray();
            for (JsonElement id : call.session.user.getAsJsonArray("Projects")) {
                projects.add(summary(s.project(id.getAsInt())));
            }
            return s.json(projects);
        });
        s.route("GET AccountSettings/ChangeProjectRefreshToken", call -> {
            int projectId = Integer.parseInt(call.query.get("projectId"));
            if (!member(call.session.user, projectId)) {
                return StubServer.error(400, "Not a project of this user");
            }
            return token(s, s.login(call.session.user, projectId));
        });
        s.route("GET AccountSettings/GetCompanyAdminEmails", call -> {
            JsonObject admin = new JsonObject();
            admin.add("email", project(s, call).get("AdminEmail"));
            return s.json(admin);
        });
        s.route("GET AccountSettings/GetLocationReportingIntervalForProjects", call -> {
            JsonObject interval = new JsonObject();
            interval.add("time", project(s, call).get("ReportingInterval"));
            return s.json(interval);
        });
        s.route("GET UserActionRules", call -> s.json(s.read("rules.json")));
        s.route("GET KmlFiles", call -> {
            JsonArray zones = zones(s, call);
            int skip = Integer.parseInt(call.query.getOrDefault("skip", "0"));
            int take = Integer.parseInt(call.query.getOrDefault("take", "50"));
            JsonArray items = new JsonArray();
            for (int i = skip; i < Math.min(zones.size(), skip + take); i++) {
                items.add(zones.get(i));
            }
            JsonObject page = new JsonObject();
            page.add("Items", items);
            page.addProperty("Total", zones.size());
            return s.json(page);
        });
        s.route("GET KmlFiles/{id}", call -> {
            JsonObject zone = zone(s, call);
            return zone == null ? StubServer.error(404, "No such zone") : s.json(zone);
        });
        s.route("GET KmlFiles/{id}/file", call -> {
            JsonObject zone = zone(s, call);
            if (zone == null || !zone.has("File")) {
                return StubServer.error(404, "No such file");
            }
            return new StubServer.Reply(200, "application/vnd.google-earth.kml+xml",
                    Files.readAllBytes(new File(new File(s.data, "kml"), zone.get("File").getAsString()).toPath()));
        });
        // Open: the app hands a zone's attachment URL to the system's download manager, which sends no token.
        for (JsonElement project : s.projects) {
            for (JsonElement zone : project.getAsJsonObject().getAsJsonArray("Zones")) {
                if (zone.getAsJsonObject().has("Attachment")) {
                    File file = new File(new File(s.data, "attachments"), zone.getAsJsonObject().get("Attachment").getAsString());
                    s.open("GET attachments/" + file.getName(), call ->
                            new StubServer.Reply(200, "application/octet-stream", Files.readAllBytes(file.toPath())));
                }
            }
        }
        s.route("POST CircleKML", call -> {
            JsonObject circle = call.json().getAsJsonObject();
            JsonObject zone = new JsonObject();
            JsonArray zones = project(s, call).getAsJsonArray("Zones");
            zone.addProperty("Id", 1000 + zones.size());
            zone.add("Name", circle.get("Title"));
            zone.addProperty("Version", 1);
            zone.addProperty("IsGlobal", false);
            zone.addProperty("IsExclusionZone", true);
            zone.add("CenterLatitude", circle.get("Latitude"));
            zone.add("CenterLongitude", circle.get("Longitude"));
            zone.add("ZoneRadius", circle.get("Radius"));
            zone.add("Color", circle.get("Color"));
            zone.addProperty("isMine", true);
            zones.add(zone);
            return ok();
        });
        for (String recorded : new String[]{"POST alerts", "POST alerts/list", "POST userposition", "POST userposition/list",
                "POST UserInsideKML/Entering/{id}", "POST UserInsideKML/Leaving/{id}", "POST UserInsideKML/All",
                "POST UserActionRules/AlertUsers/{id}", "POST Alerts/SendAlertUser",
                "POST AccountSettings/SetFirebaseMessagingOptions"}) {
            s.route(recorded, call -> ok());
        }
    }

    static StubServer.Reply ok() {
        return new StubServer.Reply(200, "application/json", new byte[0]);
    }

    private static JsonObject user(StubServer s, JsonObject auth) {
        for (JsonElement element : s.users) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("Email").getAsString().equalsIgnoreCase(auth.get("Email").getAsString())
                    && user.get("Password").getAsString().equals(auth.get("Password").getAsString())) {
                return user;
            }
        }
        return null;
    }

    private static boolean member(JsonObject user, int projectId) {
        for (JsonElement id : user.getAsJsonArray("Projects")) {
            if (id.getAsInt() == projectId) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject summary(JsonObject project) {
        JsonObject summary = new JsonObject();
        summary.add("Id", project.get("Id"));
        summary.add("Name", project.get("Name"));
        return summary;
    }

    private static StubServer.Reply token(StubServer s, String token) {
        JsonObject body = new JsonObject();
        body.addProperty("Token", token);
        return s.json(body);
    }

    static JsonObject project(StubServer s, StubServer.Call call) {
        return s.project(call.session.projectId);
    }

    /** The project's zones as the app reads them, each with the URL of its KML file. */
    private static JsonArray zones(StubServer s, StubServer.Call call) {
        JsonArray zones = new JsonArray();
        for (JsonElement element : project(s, call).getAsJsonArray("Zones")) {
            JsonObject zone = element.getAsJsonObject().deepCopy();
            if (zone.has("Attachment")) {
                zone.addProperty("AttachmentUrl", s.url() + "attachments/" + zone.get("Attachment").getAsString());
            }
            if (zone.has("File")) {
                zone.addProperty("Url", "KmlFiles/" + zone.get("Id").getAsInt() + "/file?isGlobal=" + zone.get("IsGlobal").getAsBoolean());
            }
            zones.add(zone);
        }
        return zones;
    }

    private static JsonObject zone(StubServer s, StubServer.Call call) {
        int id = Integer.parseInt(call.path[1]);
        boolean global = Boolean.parseBoolean(call.query.getOrDefault("isGlobal", "false"));
        for (JsonElement element : zones(s, call)) {
            JsonObject zone = element.getAsJsonObject();
            if (zone.get("Id").getAsInt() == id && zone.get("IsGlobal").getAsBoolean() == global) {
                return zone;
            }
        }
        return null;
    }

}
