/*
 * Lists three scopes: session, request and server.
 */
package welroren.secsignersigg;

public enum Scope {
  SESSION,
  REQUEST,
  SERVER
}
