/*
 * Declares ContentStub, an empty package-private class with no members.
 */
package welroren.secsignersigg;

class ContentStub { }
