/*
 * Orders search-result maps by where a case-insensitive regular expression first matches in their
 * name fields, so entries matching earlier come first and entries without a match come later.
 * compare picks which fields to check from each entry's "typeid" and passes them in a fixed order
 * to compareMatchPositions. That helper returns null when it cannot decide, and an undecided
 * comparison ends as 0.
 */
package welroren.secsignersigg;

import java.util.Comparator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Verwendet einen regulären Ausdruck um die Trefferlistenelemente anhand der Treffer-Position zu sortieren.
 */
class MatchPositionComparator implements Comparator<Map<String, Object>>
{
    /**
     * Compiled once in the constructor and shared by every compare call; each value gets its own
     * Matcher, so the pattern holds no match state between calls.
     */
    private Pattern pattern;
    
    /**
     * Returned when entity1 must sort ahead of entity2 (before) or behind it (after).
     */
    private Integer before = -1;
    private Integer after  = 1;
    
    public MatchPositionComparator(String regexp)
    {
        // With CASE_INSENSITIVE, a pattern like "ann" also matches "Anna". An invalid expression
        // throws PatternSyntaxException here, at construction.
        pattern = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
    }

    @Override
    public int compare(Map<String, Object> entity1, Map<String, Object> entity2)
    {
        Integer typeId1 = (Integer)entity1.get("typeid");
        Integer typeId2 = (Integer)entity2.get("typeid");

        // Entries without a type id count as equal, which leaves their relative order to the sort.
        // The casts throw ClassCastException if "typeid" holds something other than an Integer.
        if(typeId1 == null || typeId2 == null) return 0;

        Integer compareResult = null;
        String val1;
        String val2;

        if(typeId1.equals(typeId2))
        {
            if(typeId1 == UserSearchHandler.userTypeId)
            {
                // compare the user names
                val1 = (String)entity1.get("username");
                val2 = (String)entity2.get("username");
                
                // Fields are tried in the order username, email address, last name, first name.
                // The next field is used only while the result is null, meaning neither value
                // matched or one is missing. A tie at the same position returns 0 and stops the
                // cascade.
                compareResult = compareMatchPositions(val1, val2);                    

                // compare the email addresses if the usernames have not matched
                if(compareResult == null)
                {
                    val1 = (String)entity1.get("emailaddress");
                    val2 = (String)entity2.get("emailaddress");

                    compareResult = compareMatchPositions(val1, val2);    

                    // compare the last names if the mail-addresses have not matched
                    if(compareResult == null)
                    {
                        val1 = (String)entity1.get("lastname");
                        val2 = (String)entity2.get("lastname");

                        compareResult = compareMatchPositions(val1, val2);    

                        // compare the first names if the last names have not matched
                        if(compareResult == null)
                        {
                            val1 = (String)entity1.get("firstname");
                            val2 = (String)entity2.get("firstname");

                            compareResult = compareMatchPositions(val1, val2);    
                        }
                    }                    
                }
            }
            else if(typeId1 == UserSearchHandler.groupTypeId)
            {
                val1 = (String)entity1.get("name");
                val2 = (String)entity2.get("name");
                compareResult = compareMatchPositions(val1, val2);    
            }
            else if(typeId1 == UserSearchHandler.extUserTypeId)
            {
                // compare the user names
                val1 = (String)entity1.get("username");
                val2 = (String)entity2.get("username");
                
                // External users go through just two steps: username, then email address.
                compareResult = compareMatchPositions(val1, val2);    

                // compare the email addresses if the usernames have not matched
                if(compareResult == null)
                {
                    val1 = (String)entity1.get("emailaddress");
                    val2 = (String)entity2.get("emailaddress");

                    compareResult = compareMatchPositions(val1, val2);    
                }
            }
        }
        else
        {
            // For entries of different types, the username of the entry whose type id is 1 is
            // compared with the name of the other entry. Only this one pair of fields is tried.
            if(typeId1 == 1)
            {
                val1 = (String)entity1.get("username");
                val2 = (String)entity2.get("name");
            }
            else
            {
                val1 = (String)entity1.get("name");
                val2 = (String)entity2.get("username");
            }

            compareResult = compareMatchPositions(val1, val2);
        }

        // Null means no field decided the order, so the entries are treated as equal.
        if(compareResult == null) return 0;

        return compareResult;
    }

    private final Integer compareMatchPositions(String val1, String val2)
    {
        if(val1 == null || val2 == null) return null;

        Matcher match1 = pattern.matcher(val1);
        Matcher match2 = pattern.matcher(val2);

        if(match1 == null || match2 == null) return null;

        // Only the first match in each value counts.
        boolean found1 = match1.find();
        boolean found2 = match2.find();
        
        // matching elements should come first
        if(!found1 && !found2)   return null;
        else if(!found1 && found2)  return after;
        else if(found1 && !found2)  return before;

        // check which of the matching elements has the match earlier
        try
        {                     
            // For example, with pattern "an", "Hannah" matches at 1 and "Anna" at 0, so the result
            // is after and the "Anna" entry comes first.
            if(match1.start() < match2.start())
                return before;
            else if(match1.start() > match2.start())
                return after;
            else
                return 0;
        }
        catch(Exception ex)
        {
            return null;
        }  
    }

}
