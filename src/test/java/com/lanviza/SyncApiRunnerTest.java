/*
 * Checks the API sync runner end to end by booting the full application against a local HTTP
 * server that records what is posted to it. Each nested class starts its own Spring context with
 * its own ControlCentre. The server's URL is injected as a dynamic property before startup, so the
 * runner's post has already happened when the test method runs. The cases cover reporting switched
 * on, custom write patterns, reporting switched off and an unreachable server.
 */
package com.lanviza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Starts the application with the runner posting to a tiny control centre inside the test.
 */
class SyncApiRunnerTest {

    /** Keeps each body posted to it and answers {"stored":true}. */
    static class ControlCentre {
        /**
         * The server's handler thread writes to this list and the test thread reads it, hence a
         * copy-on-write list.
         */
        final List<JSONObject> bodies = new CopyOnWriteArrayList<>();
        final HttpServer server;

        ControlCentre() {
            try {
                // Port 0 lets the system pick a free port and backlog 0 takes the default, so
                // several servers can run side by side; url() reads back the port actually bound.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Any request to this path is parsed as JSON whatever its method. The reply length is
            // declared up front and the exchange is closed, so the runner's read of the response
            // completes.
            server.createContext("/api/add", exchange -> {
                bodies.add(JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                byte[] reply = "{\"stored\":true}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            });
            server.start();
        }

        String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/add";
        }

        /**
         * Requires exactly one post, then indexes its apiInfos by their url string, such as
         * [/user/add]. If two entries share a url, the merge function keeps the first rather than
         * letting toMap throw.
         */
        Map<String, JSONObject> apisByUrl() {
            assertEquals(1, bodies.size());
            return bodies.get(0).getJSONArray("apiInfos").stream().map(JSONObject.class::cast)
                    .collect(Collectors.toMap(api -> api.getString("url"), Function.identity(), (a, b) -> a));
        }
    }

    @Nested
    @SpringBootTest(classes = Application.class, properties = "custom.sync-api-runner.open=true")
    @ExtendWith(OutputCaptureExtension.class)
    class SwitchOn {
        static final ControlCentre controlCentre = new ControlCentre();

        @DynamicPropertySource
        static void controlCentre(DynamicPropertyRegistry registry) {
            // The supplier means the URL is only computed when the property is read.
            registry.add("custom.control.api-add", controlCentre::url);
        }

        @Test
        void postsSystemInfoAndEveryMappingAndPrintsTheReply(CapturedOutput output) {
            Map<String, JSONObject> apis = controlCentre.apisByUrl();
            assertEquals("lanviza", controlCentre.bodies.get(0).getJSONObject("systemInfo").getString("sysCode"));
            assertEquals("/", controlCentre.bodies.get(0).getJSONObject("systemInfo").getString("contentPath"));
            // The framework's own error mapping is listed too, so every registered mapping is
            // reported, not only annotated ones.
            assertTrue(apis.containsKey("[/error]"));
            assertTrue(output.getOut().contains("{\"stored\":true}"));

            // addUser carries @Api, so its name and remark come through, and under the default
            // write patterns it counts as a write (1).
            JSONObject add = apis.get("[/user/add]");
            assertEquals("新增用户", add.getString("name"));
            assertEquals("adds a user", add.getString("remark"));
            assertEquals("[POST]", add.getString("methods"));
            assertEquals(1, add.getIntValue("dataActType"));

            JSONObject get = apis.get("[/user/get]");
            // With no @Api and no mapping name, neither key is present, and the params condition
            // id comes through as [id].
            assertFalse(get.containsKey("name") || get.containsKey("remark"));
            assertEquals("[id]", get.getString("parems"));
            assertEquals(0, get.getIntValue("dataActType"));

            // Only a remark is set on @Api here, yet the reported name is the mapping's name
            // attribute and the handler counts as a read by default.
            JSONObject role = apis.get("[/user/role]");
            assertEquals("grantRole", role.getString("name"));
            assertEquals(0, role.getIntValue("dataActType"));
        }
    }

    @Nested
    @SpringBootTest(classes = Application.class, properties = {"custom.sync-api-runner.open=true",
            "custom.system.write-regx=set.*,grant.*"})
    class ConfiguredWritePatterns {
        static final ControlCentre controlCentre = new ControlCentre();

        @DynamicPropertySource
        static void controlCentre(DynamicPropertyRegistry registry) {
            registry.add("custom.control.api-add", controlCentre::url);
        }

        @Test
        void replaceTheDefaultsAndAnyMatchCountsAsWrite() {
            Map<String, JSONObject> apis = controlCentre.apisByUrl();
            // With set.* and grant.*, add matches neither and drops to 0, while grantRole matches
            // grant.* and becomes 1. So the property replaces the default patterns rather than
            // extending them, and a single match is enough.
            assertEquals(0, apis.get("[/user/add]").getIntValue("dataActType"));
            assertEquals(1, apis.get("[/user/role]").getIntValue("dataActType"));
        }
    }

    @Nested
    @SpringBootTest(classes = Application.class)
    @ExtendWith(OutputCaptureExtension.class)
    class SwitchOff {
        static final ControlCentre controlCentre = new ControlCentre();

        @DynamicPropertySource
        static void controlCentre(DynamicPropertyRegistry registry) {
            registry.add("custom.control.api-add", controlCentre::url);
        }

        @Test
        void runsOnceAndSendsNothing(CapturedOutput output) {
            // Counts occurrences of the marker. Splitting with limit -1 keeps trailing empty
            // pieces, so one marker always yields two pieces and 2 - 1 = 1, even if it ends the
            // output; the runner is entered but posts nothing.
            assertEquals(1, output.getOut().split("进入api同步代码块", -1).length - 1);
            assertTrue(controlCentre.bodies.isEmpty());
        }
    }

    @Nested
    @SpringBootTest(classes = Application.class, properties = "custom.sync-api-runner.open=true")
    @ExtendWith(OutputCaptureExtension.class)
    class ControlCentreDown {
        static final ControlCentre closed = new ControlCentre();

        @DynamicPropertySource
        static void controlCentre(DynamicPropertyRegistry registry) {
            // Stopped before the context starts, so the runner's post to this port is refused.
            closed.server.stop(0);
            registry.add("custom.control.api-add", closed::url);
        }

        @Test
        void printsTheErrorAndNullAndStartupGoesOn(CapturedOutput output) {
            // The runner should print the exception on one line and a null reply on the next, and
            // the test running at all shows the context still started.
            assertTrue(output.getOut().contains("出错ConnectException: Connection refused" + System.lineSeparator() + "null"));
        }
    }
}
