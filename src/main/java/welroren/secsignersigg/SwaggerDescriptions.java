package welroren.secsignersigg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for the list of rest requests.
 */
public class SwaggerDescriptions
{
  /**
   * Primitive type names that createTypedResponse passes through unchanged as array item
   * references; any other bare name gets the "#/definitions/" prefix.
   */
  private static List<String> allowedTypes;

  static {
    allowedTypes = new ArrayList<String>();
    allowedTypes.add("boolean");
    allowedTypes.add("integer");
    allowedTypes.add("number");
    allowedTypes.add("string");
    allowedTypes.add("object");
  }

  /**
   * Creates the Swagger definition for a set of REST requests.
   * @param restRequest a REST request instance to get information about authentication.
   * @param ctx valid request context.
   * @param title the title of the swagger description.
   * @param description the description for the swagger resource.
   * @param version the version of the swagger description.
   * @param basePath the base path of the REST URL (example: "/rest/boss/v1")
   * @param requestClassNames full qualified class names of REST requests (parameters after the version info).
   * @return the Swagger definition in Map format.
   */
  public static Map<String, Object> buildSwagger(RestRequest restRequest, RequestContext ctx,
      String title, String description, String version, String basePath, String[] requestClassNames)
   {
    Map<String, Object> paths = new LinkedHashMap<>();
    Map<String, Object> definitions = new LinkedHashMap<>();

    // Each class is handled on its own, so one failing request becomes an error entry under paths
    // and the remaining classes are still described.
    for (String requestClassName : requestClassNames) {
      try {
        // The sibling shares this request's data, context, user, organization and session, so its
        // rest path and descriptions are built for the same caller.
        RestRequest sibling = RestRequestResolver.createRequestFromPath(
            requestClassName, restRequest.getConnection(),
            restRequest.getRequest(), restRequest.getPath(), restRequest.getOrgId(),
            restRequest.getSession());

        // A sibling outside basePath would yield a path that does not resolve against the basePath
        // field, so the generic catch turns it into an error entry.
        if (!sibling.getResourcePath().startsWith(basePath)) {
          throw new SecResultException("Request URL '" + sibling.getResourcePath() +
              "' does not start with specified base path '" + basePath + "'.");
        }

        // getSwaggerDescription is optional and found by reflection; a class without it adds no
        // paths and is not treated as an error.
        Method swaggerDescriptionMethod = null;
        try {
          swaggerDescriptionMethod = sibling.getClass().getMethod("getSwaggerDescription");
        } catch (NoSuchMethodException | SecurityException exn) {
          // ignore
        }

        if (swaggerDescriptionMethod != null) {
          // putAll lets a later class overwrite an earlier one's entry for the same path key.
          paths.putAll((Map<String, Object>)swaggerDescriptionMethod.invoke(sibling));
        }

        Method swaggerDefinitionsMethod = null;
        try {
          swaggerDefinitionsMethod = sibling.getClass().getMethod("getSwaggerTypeDefinitions");
        } catch (NoSuchMethodException | SecurityException exn) {
          // ignore
        }

        if (swaggerDefinitionsMethod != null) {
          // Type definitions merge into one shared map, so two classes defining the same type name
          // leave only the later one.
          definitions.putAll((Map<String, Object>)swaggerDefinitionsMethod.invoke(sibling));
        }
      } catch (ClassNotFoundException e) {
        Logger.logError("Cannot get instance of REST request '" + requestClassName +
            "': " + e.getMessage());

        paths.putAll(createErrorOperation(requestClassName,
            "Cannot get instance of REST request '" + requestClassName + "'", e));
      } catch (InvocationTargetException e) {
        Logger.logException(e.getCause());
        Logger.logError("Cannot get instance of REST request '" + requestClassName +
            "': " + e.getMessage());

        paths.putAll(createErrorOperation(requestClassName,
            "Cannot invoke method for swagger description  of REST request '" +
            requestClassName + "'", e.getCause() == null ? e : e.getCause()));
      } catch (Exception e) {
        Logger.logException(e);
        Logger.logError("Cannot get instance of REST request '" + requestClassName +
            "': " + e.getMessage());

        paths.putAll(createErrorOperation(requestClassName,
            "Exception when generating swagger description of REST request '" +
            requestClassName + "'", e));
      }
    }

    Map<String, Object> swagger = new LinkedHashMap<>();
    swagger.put("swagger", "2.0");
    swagger.put("basePath", basePath);
    swagger.put("schemes", new String[]{"https"});
    // May be null when no base URL is configured for the organization.
    swagger.put("host", getBaseUrlHost(restRequest.getOrgId()));

    Map<String, Object> info = new LinkedHashMap<>();
    info.put("title", title);
    info.put("version", version);
    // An empty description counts as missing and is replaced by a generated one naming the server
    // version and basePath.
    if (description == null || description.isEmpty()) {
      description = "Swagger description of SecSign ID Server REST Api (Server: " +
          SecSignIdServer.getVersion() + ") for REST URLs " + basePath;
    }
    info.put("description", description);
    swagger.put("info", info);

    swagger.put("paths", paths);
    swagger.put("definitions", definitions);

    return swagger;
  }

  private static String getBaseUrlHost(Long orgId) {
    String url = OrgConfigDao.getBaseUrl(orgId);
    if (url == null || url.isEmpty()) {
      Logger.logWarning("Did not find a value of property 'secsignidserver.baseurl' for SecSign ID Server Base URL.");
      return null;
    }

    String result;
    try {
      result = new URI(url).getHost();
    } catch (Exception e) {
      // try without 'http://'
      Logger.logWarning("Could not get host from '" + url + "': " + e.getMessage());
      result = null;
    }

    // URI parsing failed or found no host, so the scheme is cut off by hand and the rest of the
    // URL, path included, is kept.
    if (result == null) {
      result = url;
      int posScheme = result.indexOf("://");
      if (posScheme > -1) {
        result = result.substring(posScheme + 3);
      }
    }

    if (result.startsWith("www.")) {
      result = result.substring(4);
    }

    // Cuts everything from the last colon, dropping a port; a colon at index 0 is left in place.
    if (result.lastIndexOf(':') > 0) {
      return result.substring(0, result.lastIndexOf(':'));
    }

    return result;
  }

  /**
   * Creates a Swagger response definition,
   * @param responseText the description of the response.
   * @param schemaRef the URL of the reference schema definition (example: "#/definitions/MyObjectResponse")
   * @return the response definition in Map format.
   */
  public static Map<String, Object> createResponse(String responseText, String schemaRef) {
    return createTypedResponse(responseText, schemaRef, (String)null);
  }

  /**
   * Creates a Swagger response definition,
   * @param responseText the description of the response.
   * @param schemaRef the URL of the reference schema definition (example: "#/definitions/MyObjectResponse")
   * @param schemaType the optional definition of items in case of a top-level array
   * @return the response definition in Map format.
   */
  public static Map<String, Object> createTypedResponse(String responseText, String schemaRef, String schemaType) {
    Map<String, Object> response = new LinkedHashMap<>();

    // Only "array" wraps the reference in an items schema; any other non-null schemaType is
    // ignored and schemaRef is used directly.
    if ("array".equals(schemaType)) {
      Map<String, Object> schema = new LinkedHashMap<>();
      schema.put("type", schemaType);
      Map<String, Object> items = new LinkedHashMap<>();
      schema.put("items", items);
      // An array with no reference defaults to items of type reference "string".
      if (schemaRef == null) {
        schemaRef = "string";
      } else if (!allowedTypes.contains(schemaRef) && !schemaRef.startsWith("#/")) {
        schemaRef = "#/definitions/" + schemaRef;
      }
      items.put("$ref", schemaRef);
      response.put("schema", schema);
    } else if (schemaRef != null) {
      Map<String, Object> schema = new LinkedHashMap<>();
      schema.put("$ref", schemaRef);
      response.put("schema", schema);
    }

    response.put("description", responseText);

    return response;
  }

  /**
   * Creates a Swagger operation definition.
   * @param tags descriptive tags for the operation.
   * @param operationId the operation id (a string of "a-z0-9_" preferrably).
   * @param produces mime types of results.
   * @param summary a short description of the method.
   * @param description the optional longer description of the operation. Defaults to the short description.
   * @return the operation definition in Map format.
   */
  public static Map<String, Object> createOperation(String[] tags, String operationId,
      String[] produces, String summary, String description) {
    Map<String, Object> operation = new LinkedHashMap<>();
    operation.put("tags", tags);
    if (summary != null) {
      operation.put("summary", summary);
    }
    // With no description the summary is reused; if both are null neither key is written.
    if (description == null) {
      description = summary;
    }
    if (description != null) {
      operation.put("description", description);
    }
    operation.put("operationId", operationId);
    operation.put("produces", produces);

    return operation;
  }

  /**
   * Builds a single-path map keyed by the exception class name, carrying a GET operation whose 500
   * response holds the stack trace.
   */
  private static Map<String, Object> createErrorOperation(String tag, String summary,
      Throwable exn) {
    Map<String, Object> paths = new LinkedHashMap<>();
    Map<String, Object> methods = new LinkedHashMap<>();
    paths.put(exn.getClass().getName(), methods);

    String message;
    // NullPointerException is named explicitly; a message-less exception with a cause shows the
    // cause's message; all others show only the class name, never their own message.
    if (exn instanceof NullPointerException) {
      message = "NullPointerException";
    } else if (exn.getMessage() == null && exn.getCause() != null) {
      message = exn.getCause().getMessage();
    } else {
      message = exn.getClass().getName();
    }

    StringWriter sw = new StringWriter();
    exn.printStackTrace(new PrintWriter(sw));
    // The stack trace is embedded inside a pre block so the rendered description keeps its line
    // breaks.
    Map<String, Object> get = createOperation(new String[]{ tag }, "error",
        new String[]{ "text/plain; charset=utf-8" },
        summary,
        summary + ": " + message + "\n<p>&nbsp;</p><pre>" + sw + "</pre>");

    methods.put("get", get);

    Map<String, Object> responses = new LinkedHashMap<>();
    responses.put("500", createResponse(sw.toString(), null));
    get.put("responses", responses);

    return paths;
  }
}
