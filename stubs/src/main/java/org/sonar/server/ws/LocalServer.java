// Stand-in for the SonarQube server: its description for plug-ins, and its web services as a
// plug-in's handler reaches them through the local connector of its request (settings, system
// information, projects and their measures), all kept in memory.
package org.sonar.server.ws;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.sonar.api.impl.ws.SimpleGetRequest;
import org.sonar.api.platform.Server;
import org.sonar.api.server.ws.LocalConnector;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.text.JsonWriter;
import org.sonar.api.utils.text.XmlWriter;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.Projects;
import org.sonarqube.ws.Settings;

import com.google.protobuf.Message;

public class LocalServer implements LocalConnector {
  private static final String PROTOBUF = "application/x-protobuf";

  private final Map<String, String> settings = new HashMap<>();
  // Project key to its ncloc and ncloc_language_distribution measures
  private final Map<String, String[]> projects = new LinkedHashMap<>();
  private final String systemInfo;

  /**
   * @param systemInfo JSON answer of api/system/info
   */
  public LocalServer(String systemInfo) {
    this.systemInfo = systemInfo;
  }

  public Map<String, String> getSettings() {
    return settings;
  }

  public void addProject(String key, int ncloc, String languageDistribution) {
    projects.put(key, new String[] {Integer.toString(ncloc), languageDistribution});
  }

  /**
   * The server, as the platform describes it to plug-ins.
   */
  public static Server platform(String id, String version) {
    Date startedAt = new Date();
    return new Server() {
      @Override
      public String getId() {
        return id;
      }

      @Override
      public String getPermanentServerId() {
        return id;
      }

      @Override
      public String getVersion() {
        return version;
      }

      @Override
      public Date getStartedAt() {
        return startedAt;
      }

      // The context path, public root URL and secured flag are fixed here, not read from the
      // server configuration as SonarQube does.
      @Override
      public String getContextPath() {
        return "";
      }

      @Override
      public String getPublicRootUrl() {
        return "http://localhost:9000";
      }

      @Override
      public boolean isSecured() {
        return false;
      }
    };
  }

  /**
   * A request to a plug-in's action, with its parameters (name, value, name, value ...).
   */
  public Request request(String... params) {
    SimpleGetRequest request = new SimpleGetRequest() {
      @Override
      public LocalConnector localConnector() {
        return LocalServer.this;
      }
    };
    for (int zz = 0; zz < params.length; zz += 2) {
      request.setParam(params[zz], params[zz + 1]);
    }
    return request;
  }

  @Override
  public LocalResponse call(LocalRequest request) {
    String path = request.getPath().replaceFirst("^/", "");
    switch (path) {
      case "api/settings/values":
        Settings.ValuesWsResponse.Builder values = Settings.ValuesWsResponse.newBuilder();
        for (String key : request.getParam("keys").split(",")) {
          if (settings.containsKey(key)) {
            values.addSettings(Settings.Setting.newBuilder().setKey(key).setValue(settings.get(key)));
          }
        }
        return answer(200, values.build());
      case "api/settings/set":
        // Stores any key and value without checking permissions or setting definitions, unlike
        // SonarQube, which requires administer rights for this service.
        settings.put(request.getParam("key"), request.getParam("value"));
        return answer(204, "text/plain", new byte[0]);
      case "api/system/info":
        return answer(200, "application/json", systemInfo.getBytes(StandardCharsets.UTF_8));
      case "api/projects/search":
        Projects.SearchWsResponse.Builder search = Projects.SearchWsResponse.newBuilder();
        // Lists every project by key only, with no paging, unlike SonarQube, which pages this
        // search.
        projects.keySet().forEach(key -> search.addComponents(Projects.SearchWsResponse.Component.newBuilder().setKey(key)));
        return answer(200, search.build());
      case "api/measures/component":
        String[] measures = projects.get(request.getParam("component"));
        Measures.Component.Builder component = Measures.Component.newBuilder().setKey(request.getParam("component"));
        component.addMeasures(Measures.Measure.newBuilder().setMetric("ncloc").setValue(measures[0]));
        component.addMeasures(Measures.Measure.newBuilder().setMetric("ncloc_language_distribution").setValue(measures[1]));
        return answer(200, Measures.ComponentWsResponse.newBuilder().setComponent(component).build());
      default:
        return answer(404, "text/plain", ("Unknown web service " + path).getBytes(StandardCharsets.UTF_8));
    }
  }

  private static LocalResponse answer(int status, Message message) {
    return answer(status, PROTOBUF, message.toByteArray());
  }

  private static LocalResponse answer(int status, String mediaType, byte[] bytes) {
    return new LocalResponse() {
      @Override
      public int getStatus() {
        return status;
      }

      @Override
      public String getMediaType() {
        return mediaType;
      }

      @Override
      public byte[] getBytes() {
        return bytes;
      }

      @Override
      public Collection<String> getHeaderNames() {
        return Collections.emptyList();
      }

      @Override
      public String getHeader(String name) {
        return null;
      }
    };
  }

  /**
   * The response of a plug-in's action, kept in memory.
   */
  public static class Answer implements Response, Response.Stream {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private int status;
    private String mediaType;

    public int getStatus() {
      return status;
    }

    public String getMediaType() {
      return mediaType;
    }

    public String getBody() {
      return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public Stream setMediaType(String mediaType) {
      this.mediaType = mediaType;
      return this;
    }

    @Override
    public Stream setStatus(int status) {
      this.status = status;
      return this;
    }

    @Override
    public OutputStream output() {
      return output;
    }

    @Override
    public Stream stream() {
      return this;
    }

    @Override
    public JsonWriter newJsonWriter() {
      // Throws, unlike SonarQube's servlet response, which gives a JSON writer on the output; a
      // handler must write its body through stream() here.
      throw new UnsupportedOperationException();
    }

    @Override
    public XmlWriter newXmlWriter() {
      throw new UnsupportedOperationException();
    }

    @Override
    public Response noContent() {
      status = 204;
      return this;
    }

    @Override
    public Response setHeader(String name, String value) {
      // Drops the header, so getHeaderNames stays empty and getHeader gives null, unlike
      // SonarQube, which keeps the headers it is given.
      return this;
    }

    @Override
    public Collection<String> getHeaderNames() {
      return Collections.emptyList();
    }

    @Override
    public String getHeader(String name) {
      return null;
    }
  }
}
