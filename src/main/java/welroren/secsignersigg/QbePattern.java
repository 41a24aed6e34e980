package welroren.secsignersigg;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** This class defines a QBE pattern for attribute values and operators.
*/
public class QbePattern implements Serializable {

    /**
     * Bump this value whenever the serialized field set changes, since instances are Serializable
     * and older streams would otherwise fail or misread on deserialization.
     */
    private static final long serialVersionUID = 20190212001L;
    // The pattern that is used for QBE.
    private BusinessObject pattern;

    // The second pattern that is used for ranges QBE.
    private BusinessObject secondPattern;

    // OR patterns that are used for OR concatenated patterns.
    protected List<BusinessObject> orPatterns;

    // AND patterns that are used for AND concatenated patterns.
    protected List<BusinessObject> andPatterns;

    // UNION patterns that are used for UNION concatenated patterns.
    protected List<BusinessObject> unionPatterns;

    // Alias name for subquery
    private String subqueryName;

    // Alias name for sort
    private String sortName;

    // INTERSECT patterns that are used for INTERSECT concatenated patterns.
    protected List<BusinessObject> intersectPatterns;

    // The attribute names of the pattern.
    private String[] attributes;

    // The attribute names that are tested for null.
    protected String[] isNullAttributes;

    // The attribute names that are tested for not null.
    protected String[] isNotNullAttributes;

    // The attribute names on which results are grouped.
    protected String[] groupAttributes;

    // The attribute names by which results are ordered.
    protected String[] orderAttributes;

    // A list of operator codes for the attributes.
    protected Map<String,Integer> attributeCodes = new HashMap<String,Integer>();

    // A list of QbePatterns for subqueries
    private List<BusinessObject> subqueries;
    
    // A list of extra values (Collection or BusinessObject)
    private Map<String,Object> extraValues = new HashMap<String,Object>();
    
    // A list of QbePatterns for join queries
    private List<BusinessObject> joinPatterns;
    // Variable names for Join conditions
    private String aliasOne;
    /**
     * aliasTwo and joinPatterns have getters but no setter in this class, so they stay null
     * unless a subclass or deserialization fills them; aliasOne is set through setAliasOne.
     */
    private String aliasTwo;

    /**
     * These three lists grow together in addInnerJoinPattern, so index i in each refers to the
     * same join; keep them the same length when changing how they are filled.
     */
    private List<BusinessObject> innerJoinPatterns;
    private List<String[]> innerJoinLeftAttributes;
    private List<String[]> innerJoinRightAttributes;
    
    // The BusinessObject for which we want to get results
    private BusinessObject outerPattern;
    
    // to find out if the attributes of this QBE are to be selected distinctly
    private boolean distinct;

    // list to hold attribute names for aggregation functions
    private Map<String,String> functionAttributes = new HashMap<String,String>();

    // list to hold attribute names for distinct aggregate functions
    private Set<String> distinctAttributes = new HashSet<String>();

    // list to hold attribute names to sort by aggregation functions
    private Map<String,String> orderFunctions = new HashMap<String,String>();

    // list to hold grouping function attribute names
    private Map<String,String> groupFunctions = new HashMap<String,String>();
    
    // to find out if aggregation functions are involved  
    private boolean hasAggregate;
    
    // to find out if DISTINCT expression is involved  
    private boolean hasDistinct;

    // 3rd alias name
    private String aliasThree;
    // 4th alias name
    private String aliasFour;
    
    
    // An array of the operators for attribute comparisons, indexed by operator code.
    private static final String[] OPERATORS = {" = ?",
                                               " IS NULL",
                                               " IS NOT NULL",
                                               " COALESCE(<attribute>, -1) = -1",
                                               " COALESCE(<attribute>, -1) <> -1",
                                               " LIKE ?",
                                               " > ?",
                                               " >= ?",
                                               " < ?",
                                               " <= ?",
                                               " BETWEEN ? AND ?",
                                               " <> ?",
                                               " IN ?",
                                               " NOT IN ?",
                                               " NOT LIKE ?"
                                              };

    // Functions for grouping and aggregation, indexed by function code minus 21
    private static final String[] FUNCTIONS = {" MIN(",
                                              " MAX(",
                                              " LOWER(",
                                              " UPPER(",
                                              " SUM(",
                                              " COUNT("
                                             };

    /** Construction of a QBEPattern for a BusinessObject.
     * If the pattern is persistent, the first elements of the list attributes are 'id' and the id name.
     * @param pattern a BusinessObject which is used as a selection pattern.
     */
    public QbePattern(BusinessObject pattern) {
        // The pattern is kept by reference, so every value set through addOperator changes the
        // caller's BusinessObject as well.
        this.pattern = pattern;
        // The attribute list is fixed here; isAttribute checks only these names, so attributes
        // added to the pattern later are rejected.
        this.attributes = pattern.defAttributes();

        // the first elements of 'attributes' are 'id' and the id name
        if (pattern.isPersistent()) {
            // For a persistent pattern, 'id' and the id name are put in front, giving two more
            // entries. For example, 3 defined attributes become 5, with the originals copied
            // starting at index 2.
            String[] h = this.attributes;
            this.attributes = new String[this.attributes.length + 2];
            
            int start = 0;
            // This repeats the outer check and is always true here, so the else branch never runs.
            if (pattern.isPersistent()) {
                this.attributes[0] = "id";
                this.attributes[1] = pattern.getIdName();
                start = 2;
            } else {
                this.attributes = new String[this.attributes.length];
                start = 0;
            }
            System.arraycopy(h, 0, this.attributes, start, h.length);

        }

    }

    /** Adds an operator of attribute comparison to the QBE pattern.
     *  As QBE pattern the BusinessObject set with the constructor is used.
     *  A QbePattern can contain only one operator for each attribute.
     *  An empty pattern means that the result should contain all possible instances of the BusinessObject.
     *  This method can be called multiple times.
     * @param attribute the name of the attribute
     * @param operator the operator code to compare the attribute value with the pattern
     * @param value the value for the operator/attribute
     * @exception AttributeNotFoundException if the attribute name is not defined for the pattern.
     * @exception DisallowedAttributeException if the operator is not defined.
     * @exception BoException if the value is illegal.
     */
    public void addOperator(String attribute, int operator, Object value) throws AttributeNotFoundException,DisallowedAttributeException,BoException {
        // With a null second value, a BETWEEN operator gets only its first bound stored.
        addOperatorWithSecondValue(attribute,operator,value,null);
    }

    /** Adds an operator for an undefined attribute the QBE pattern.
     *  This operator can be either 1 (IS NULL) or 2 (IS NOT NULL).
     * @param attribute the name of the attribute
     * @param operator only IS NULL or IS NOT NULL can be used
     */
    public void addNullOperator(String attribute, int operator) throws AttributeNotFoundException, DisallowedAttributeException {
        int i;
        
        // The operator code must be a valid index into OPERATORS (0 to 14), but only 1 and 2 are
        // accepted further down; any other valid code falls to the default case and throws.
        if (!isOperatorCode(operator))
            throw new DisallowedAttributeException(operator);
        if (!isAttribute(attribute))
            throw new AttributeNotFoundException(attribute,this.pattern);
        
        // Each call appends the name without checking for duplicates, so adding the same attribute
        // twice lists it twice.
        switch (operator) {
            case 1: // IS NULL
                if (this.isNullAttributes == null) {
                    this.isNullAttributes = new String[0];
                }
                String[] help = new String[this.isNullAttributes.length + 1];
                for (i=0; i<this.isNullAttributes.length; i++)
                    help[i] = this.isNullAttributes[i];
                help[i] = attribute;
                this.isNullAttributes = help;
                break;
            case 2: // IS NOT NULL
                if (this.isNotNullAttributes == null) {
                    this.isNotNullAttributes = new String[0];
                }
                String[] nhelp = new String[this.isNotNullAttributes.length + 1];
                for (i=0; i<this.isNotNullAttributes.length; i++)
                    nhelp[i] = this.isNotNullAttributes[i];
                nhelp[i] = attribute;
                this.isNotNullAttributes = nhelp;
                break;
            default:
                throw new DisallowedAttributeException(operator,"This method applies only to IS_NULL or IS_NOT_NULL.");
        }
    }

    /** Adds an operator to the QbePattern that takes two values.
     *  The first value is set within the internal pattern instance and the other value
     *  within a secondPattern instance.
     * @param attribute the name of the attribute
     * @param operator the operator code; the second value is only used for BETWEEN
     * @param value the value for the operator/attribute
     * @param secondValue the second value for the operator
     * @exception AttributeNotFoundException if the attribute name is not defined for the pattern.
     * @exception DisallowedAttributeException if the operator is not defined.
     * @exception BoException if the value is illegal.
     */
    public void addOperatorWithSecondValue(String attribute, int operator, Object value, Object secondValue) throws AttributeNotFoundException,DisallowedAttributeException,BoException {

        // Check if the operator is defined.
        if (!isOperatorCode(operator))
            throw new DisallowedAttributeException(operator);
        // Attribute names are matched case-insensitively against the names captured in the
        // constructor.
        if (!isAttribute(attribute))
            throw new AttributeNotFoundException(attribute,this.pattern);

        // Codes are keyed in lower case, and the id name is folded to "id", so a later lookup by
        // the id name must apply the same mapping to find it.
        String attributeName = attribute.toLowerCase();
        
        if (pattern.isPersistent() && attributeName.equals(pattern.getIdName().toLowerCase()))
            attributeName = "id";
            
        // One code per attribute: a later call for the same attribute replaces the earlier
        // operator and value.
        this.attributeCodes.put(attributeName, operator);
        setAttribute(attribute, value);

        // 10 is the BETWEEN operator
        if (operator == 10 && secondValue != null) {
            // The second bound goes onto a separate cloned pattern, so the same attribute can
            // carry both the lower and the upper value.
            setSecondValue(attribute, secondValue);
        }
    }

    /** Sets the given value for the given attribute at the pattern instance.
     *  If the value is a BusinessObject or some kind of a List/Collection,
     *  then the encoded value is not set but saved as "non-simple" extra value.
     * @param attribute the name of the attribute
     * @param value the value
     * @exception BoException in case of reflection errors
     */
    private final void setAttribute(String attribute, Object value) throws AttributeNotFoundException, BoException {
        setAttributeValue(this.pattern, attribute, value);
    }

    /** Sets the given value for the given attribute for the secondPattern.
     *  Creates a clone of the initial pattern in the first call.
     *  If the value is a BusinessObject or some kind of a List/Collection,
     *  then the encoded value is not set but saved as "non-simple" extra value.
     * @param attribute the name of the attribute
     * @param value the value
     * @exception BoException in case of reflection errors
     */
    private final void setSecondValue(String attribute, Object value) throws AttributeNotFoundException, BoException {
        // The clone is taken on the first BETWEEN call and holds every value set on the main
        // pattern up to that point; values added to the main pattern afterwards are not copied
        // into it.
        if (this.secondPattern == null) {
            try {
                this.secondPattern = (BusinessObject)this.pattern.clone();
            } catch (CloneNotSupportedException e) {
                throw new BoException(this.secondPattern,"Clone Exception in QBEPattern.setSecondValue()");
            }
        }
        setAttributeValue(this.secondPattern, attribute, value);
    }

    /** Returns the second QbePattern which is needed for operators that use two values.
     * @return second QbePattern
     */
    public BusinessObject getSecondPattern() {
        return this.secondPattern;
    }

    /** Adds a QbePattern with possible OR concatenation to the result sets.
     *  This OR pattern is OR concatenated to both the regular pattern and the secondPattern.
     * @exception DisallowedAttributeException if AND patterns already exist.
     */
    public void addOrPattern(BusinessObject orPattern) throws DisallowedAttributeException {
        // OR and AND lists are mutually exclusive: whichever is added first blocks the other for
        // the life of this instance.
        if (this.andPatterns != null)
            throw new DisallowedAttributeException("OR pattern not allowed if AND pattern already exists");
        if (this.orPatterns == null) {
            this.orPatterns = new ArrayList<BusinessObject>(10);
        }

        this.orPatterns.add(orPattern);
    }

    /** Returns a vector of OR concatenated QbePatterns which are used in the WHERE clause.
     */
    public List<BusinessObject> getOrPatterns() {
        return this.orPatterns;
    }

    /** Adds a QbePattern with possible AND concatenation to the result sets.
     *  This AND pattern is AND concatenated to both the regular pattern and the secondPattern.
     * @param andPattern a QBEPatter object which shall be AND concatenated
     * @exception DisallowedAttributeException if OR patterns already exist.
     */
    public void addAndPattern(BusinessObject andPattern) throws DisallowedAttributeException {
        if (this.orPatterns != null)
            throw new DisallowedAttributeException("AND pattern not allowed if OR pattern already exists");
        if (this.andPatterns == null) {
            this.andPatterns = new ArrayList<BusinessObject>(10);
        }

        this.andPatterns.add(andPattern);
    }

    /** Returns a vector of AND concatenated QbePatterns which are used in the WHERE clause.
     * @return a list with the AND pattern objects
     */
    public List<BusinessObject> getAndPatterns() {
        return this.andPatterns;
    }

    /** Adds a QbePattern with possible UNION concatenation to the result sets.
     *  This UNION pattern is concatenated over table boundaries with both the regular pattern and the secondPattern.
     * @param pattern a QBEPatter object which shall be concatenated
     * @exception DisallowedAttributeException if INTERSECT patterns or a subquery name already exist.
     */
    public void addUnionPattern(BusinessObject pattern) throws DisallowedAttributeException {
        // A subquery also sets subqueryName, so after a subquery has been added this check blocks
        // further UNION patterns.
        if (this.intersectPatterns != null || this.subqueryName != null)
            throw new DisallowedAttributeException("UNION pattern not allowed if INTERSECT pattern already exists");
        if (this.unionPatterns == null) {
            this.unionPatterns = new ArrayList<BusinessObject>(10);
        }

        this.unionPatterns.add(pattern);
    }

    /** Sets the subquery object
     * @param pattern the subquery object
     */
    public void addSubquery(BusinessObject pattern) throws DisallowedAttributeException {
        addNamedSubquery(pattern, "subquery");
    }

    /** Sets the subquery object
     * @param pattern the subquery object
     * @param name name for the subquery
     */
    public void addNamedSubquery(BusinessObject pattern, String name) throws DisallowedAttributeException {
        // A subquery is stored in unionPatterns and marked only by subqueryName, so
        // getUnionPatterns also returns the subquery.
        if (this.unionPatterns != null || this.intersectPatterns != null)
            throw new DisallowedAttributeException("SUBQUERY pattern not allowed if UNION or INTERSECT pattern already exists");
        // The check above guarantees the list is null here, so a second subquery call throws
        // instead of appending.
        if (this.unionPatterns == null) {
            this.unionPatterns = new ArrayList<BusinessObject>(1);
        }

        this.unionPatterns.add(pattern);
        this.subqueryName = name;
    }

    /** Returns a vector of UNION concatenated QbePatterns which are used in the FROM clause.
     * @return a list with the UNION pattern objects
     */
    public List<BusinessObject> getUnionPatterns() {
        return this.unionPatterns;
    }

    /** Sets the  name of subquery
     */
    public void setSubqueryName(String subqueryName) {
        this.subqueryName = subqueryName;
    }

    /** Returns the  name of subquery
     * @return subquery name
     */
    public String getSubqueryName() {
        return subqueryName;
    }

    /** Sets the alias name of the sort object
     */
    public void setSortName(String sortName) {
        this.sortName = sortName;
    }

    /** Returns the alias name of the sort object
     * @return alias name of the sort object
     */
    public String getSortName() {
        return sortName;
    }

    /** Returns a vector of INTERSECT concatenated QbePatterns which are used in the FROM clause.
     * @return a list with the INTERSECT pattern objects
     */
    public List<BusinessObject> getIntersectPatterns() {
        return this.intersectPatterns;
    }

    /** Add an inner join pattern and the attribute lists which shall be joined.
     *  Left attributes correspond to the original pattern, right attributes to the BO within the joinPattern.
     *  EXAMPLE:
     * mainPattern JOIN someBo ON mainPattern.id = someBo.someBoId would be set as
     *   addInnerJoinPattern(someBOobject, {"id"}, {"someBoId"}).
     * More than one join condition can be appied by adding more than one attribute pair:
     *   addInnerJoinPattern(someBOobject, {"id", "name"}, {"someBoId", "someOtherName"})
     * @param innerJoinPattern a QbePattern which shall be joined as inner join
     * @param leftAttributes attributes of the main pattern
     * @param rightAttributes attributes of the join pattern
     */
    public void addInnerJoinPattern(BusinessObject innerJoinPattern, String leftAttributes[], String rightAttributes[]) throws DisallowedAttributeException {
        int leftCnt, rightCnt;
        
        // All three arguments must be non-null and the two arrays equally long and non-empty; the
        // arrays are stored as given, without copying.
        if (innerJoinPattern == null || leftAttributes == null || rightAttributes == null) {
            throw new DisallowedAttributeException("add INNER JOIN pattern requires the none of the parameters be null.");
        }

        leftCnt = leftAttributes.length;
        rightCnt = rightAttributes.length;
        
        if (leftCnt < 1 || rightCnt < 1) {
            throw new DisallowedAttributeException("add INNER JOIN pattern requires both attributes lists have at least one element.");
        }

        if (leftCnt != rightCnt) {
            throw new DisallowedAttributeException("add INNER JOIN pattern requires both attributes lists have the same length.");
        }

        if (this.innerJoinPatterns == null) {
            this.innerJoinPatterns = new ArrayList<BusinessObject>(10);
            this.innerJoinLeftAttributes = new ArrayList<String[]>(10);
            this.innerJoinRightAttributes = new ArrayList<String[]>(10);
        }

        this.innerJoinPatterns.add(innerJoinPattern);
        this.innerJoinLeftAttributes.add(leftAttributes);
        this.innerJoinRightAttributes.add(rightAttributes);

    }

    /** Returns a vector of QbePatterns which are joined as inner join on a single database.
     * @return a list with the JOINED objects which shall be inner joined
     */
    public List<BusinessObject> getInnerJoinPatterns() {
        return this.innerJoinPatterns;
    }

    /** Returns the left attribute lists of the inner join patterns.
     * @return a list with the attributes of the main pattern
     */
    public List<String[]> getInnerJoinLeftAttributes() {
        return this.innerJoinLeftAttributes;
    }

    /** Returns the right attribute lists of the inner join patterns.
     * @return a list with the attributes of the join patterns
     */
    public List<String[]> getInnerJoinRightAttributes() {
        return this.innerJoinRightAttributes;
    }

    /** Returns a vector of attributes that are tested for null.
     * @return the names of attributes as Strings in an array
     */
    public String[] getIsNullAttributes() {
        return this.isNullAttributes;
    }

    /** Sets a vector of attributes that are tested for null.
     * @param attributes and array of attributes in String representation
     */
    public void setIsNullAttributes(String[] attributes) {
        this.isNullAttributes = attributes;
    }

    /** Adss a vector of attributes that are tested for null.
     * @param attributes and array of attributes in String representation
     */
    public void addIsNullAttributes(String[] attributes) {
        List<String> newCols;
        if (attributes != null) {
            // Arrays are rebuilt on each call, and duplicates are kept; a null argument leaves the
            // current list unchanged.
            newCols = this.isNullAttributes == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(this.isNullAttributes));
            newCols.addAll(Arrays.asList(attributes));
            this.isNullAttributes = newCols.toArray(new String[0]);
        }
    }

    /** Returns a vector of attributes that are tested for not null.
     * @return the names of attributes as Strings in an array
     */
    public String[] getIsNotNullAttributes() {
        return this.isNotNullAttributes;
    }

    /** Sets a vector of attributes that are tested for not null.
     * @param attributes and array of attributes in String representation
     */
    public void setIsNotNullAttributes(String[] attributes) {
        this.isNotNullAttributes = attributes;
    }

    /** Adds a vector of attributes that are tested for not null.
     * @param attributes and array of attributes in String representation
     */
    public void addIsNotNullAttributes(String[] attributes) {
        List<String> newCols;
        if (attributes != null) {
            newCols = this.isNotNullAttributes == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(this.isNotNullAttributes));
            newCols.addAll(Arrays.asList(attributes));
            this.isNotNullAttributes = newCols.toArray(new String[0]);
        }
    }

    /** Returns a vector of attributes for group by queries.
     * @return the names of attributes as Strings in an array
     */
    public String[] getGroupAttributes() {
        return groupAttributes;
    }

    /** Returns a vector of attributes for order by queries.
     * @return the names of attributes as Strings in an array
     */
    public String[] getOrderAttributes() {
        return orderAttributes;
    }

    /** Tests if the name is a valid attribute of the BusinessObject.
     * @param name the name of the attribute
     * @return true if it is an attribute else false
     */
    private final boolean isAttribute(String name) {
        // Throws NullPointerException if name is null.
        for (String attribute : attributes) {
            if (name.equalsIgnoreCase(attribute))
                return true;
        }
        return false;
    }

    /** Gets the name for SQL for a function.
     * @param code the function code
     * @return the name of the aggregation function, null if not present
     */
    public static String getFunctionName(int code) {
        if (isFunctionCode(code))
            return FUNCTIONS[code - 21]; // function codes start at 21
        else
            return null;
    }

    /** Gets the name for SQL for an operator.
     * @param code the operator code
     * @return the name of the operator, null if not present
     */
    public static String getOperatorName(int code) {
        if (isOperatorCode(code)) {
            // The operator code is used directly as the array index. For example, 9 gives " <= ?"
            // and 10 gives BETWEEN.
            return OPERATORS[code];
        } else {
            return null;
        }
    }

    /** Gets the operator code for an attribute.
     * @param attribute the name of the attribute
     * @return the code for the operator, -1 if no operator was set
     */
    public int getAttributeCode(String attribute) throws AttributeNotFoundException {
        
        // Lookup lowercases the name and maps the id name to "id", matching how codes are stored.
        String cleanAttr = attribute.toLowerCase();
        
        if (pattern.isPersistent() && cleanAttr.equals(pattern.getIdName().toLowerCase()))
            cleanAttr = "id";
        
        if (this.isAttribute(cleanAttr)) {
            Integer code = this.attributeCodes.get(cleanAttr);
            return (code != null) ? code.intValue() : -1;
        } else {
            throw new AttributeNotFoundException(cleanAttr, this.pattern);
        }
    }

    /** Sets the given value for the given attribute for the given pattern.
     *  If the value is a BusinessObject or some kind of a List/Collection,
     *  then the encoded value is not set but saved as "non-simple" extra value.
     * @param pattern the pattern to be modified
     * @param attribute the name of the attribute
     * @param value the value
     * @exception BoException in case of reflection errors
     */
    private final void setAttributeValue(BusinessObject pattern, String attribute, Object value) throws AttributeNotFoundException, BoException {
        Method setter;
        Object[] arguments = new Object[1];

        // BusinessObject and Collection values skip the setter and go into the shared extraValues
        // map, keyed in lower case; this happens even when the target is secondPattern.
        if (value instanceof BusinessObject || value instanceof Collection<?>) {
            // Attributes that are BusinessObjects are saved in the extraValues map
            this.extraValues.put(attribute.toLowerCase(), value);
        } else {
            // Setters are looked up by the lower-case attribute name.
            setter = BaseDao.getSetterMethods(pattern).get(attribute.toLowerCase());

            try {
                // A missing setter is reported as AttributeNotFoundException, which is not caught
                // by the handlers below.
                if (setter == null)
                    throw new AttributeNotFoundException(attribute, pattern);

                arguments[0] = value;
                // A Calendar value is converted to a java.util.Date with the same millisecond
                // instant before the setter is called.
                if (value instanceof Calendar) {
                    arguments[0] = new Date(((Calendar)value).getTimeInMillis());
                }
                setter.invoke(pattern, arguments); // call dynamic method
            } catch (IllegalAccessException e) {
                throw new BoException(pattern,"Reflection Exception in QBEPattern.setAttribute(). Set-method not accessible: " + e);
            } catch (InvocationTargetException e) {
                throw new BoException(pattern,"Reflection Exception in QBEPattern.setAttribute(): " + e.getTargetException().toString());
            } catch (IllegalArgumentException e) {
                throw new BoException(pattern,"Reflection Exception in QBEPattern.setAttribute(): " + e);
            }
        }
    }

    /** Tests if the given code is a legal function code.
     * @param functionCode the function code to be tested
     * @return true if code is legal else false
     */
    public static boolean isFunctionCode(int functionCode) {

        int index = functionCode - 21;

        // For example, 20 gives index -1 and 27 gives index 6, and both are rejected.
        return index >= 0 && index < FUNCTIONS.length;
    }

    /** Tests if the given code is a legal operator code.
     * @param operatorCode the operator code to be tested
     * @return true if code is legal else false
     */
    public static boolean isOperatorCode(int operatorCode) {
        return operatorCode >= 0 && operatorCode < OPERATORS.length;
    }

    /** sets the third alias name
     */
    public void setAliasThree(String aliasThree) {
        this.aliasThree = aliasThree;
    }

    /** returns the third alias name
     * @return third alias name
     */
    public String getAliasThree() {
        return aliasThree;
    }

    /** sets the 4th alias name
     */
    public void setAliasFour(String aliasFour) {
        this.aliasFour = aliasFour;
    }

    /** returns the 4th alias name
     * @return 4th alias name
     */
    public String getAliasFour() {
        return aliasFour;
    }

    /** returns the extra values Vector
     * @return extra values
     */
    public Map<String,Object> getExtraValues() {
        return this.extraValues;
    }

    /** adds a pattern to the subqueries
     * @param pattern the subquery pattern
     */
    public void addPattern(BusinessObject pattern) {
        if (this.subqueries == null) {
            this.subqueries = new ArrayList<BusinessObject>(1);
        }
        this.subqueries.add(pattern);
    }

    /** returns the subqueries Vector
     * @return subqueries
     */
    public List<BusinessObject> getSubqueries() {
        return this.subqueries;
    }

    /** sets the first alias name, the name of the pattern in a join
     */
    public void setAliasOne(String aliasOne) {
        this.aliasOne = aliasOne;
    }

    public String getAliasOne() {
        return this.aliasOne;
    }

    public String getAliasTwo() {
        return this.aliasTwo;
    }

    public List<BusinessObject> getJoinPatterns() {
        return this.joinPatterns;
    }

    /** sets an overlap BO that shall be returned
     * @param outerPattern result pattern to be used for the return values in a overlap query 
     */
    public void setOuterPattern(BusinessObject outerPattern) {
        this.outerPattern = outerPattern;
    }

    /** returns the BO that shall be used for the return values for an overlap query
     * @return pattern for returned instances
     */
    public BusinessObject getOuterPattern() {
        return this.outerPattern;
    }

    /** adds an aggregation attribute to the pattern.
     * @param attribute the name of the attribute
     * @param code the function code to be used in the query
     * @exception DisallowedAttributeException if the code or the attribute is illegal
     */
    public void addFunctionAttribute(String attribute, int code) throws DisallowedAttributeException {
      
        // check the code
        if (!isFunctionCode(code))
            throw new DisallowedAttributeException("illegal code QBEPattern.FUNC_xxx: " + code);

        // Keys are stored in upper case, so adding the same attribute again with another code
        // replaces the earlier function.
        if (!this.isAttribute(attribute))
            throw new DisallowedAttributeException("illegal attribute name: " + attribute);

        // add to list
        functionAttributes.put(attribute.toUpperCase(), getFunctionName(code));
        // LOWER (23) and UPPER (24) are row functions, not aggregates
        if (code != 23 && code != 24)
            hasAggregate = true;
    }

    /** gets the FunctionAttribute Map, needed by QBL
     * @return Map of functions where his keys are columns to be included in SELECT clause, and values are function names (MIN/MAX/etc.)
     */
    public Map<String, String> getFunctionAttributes() {
        return functionAttributes;
    }

    /** use this method to specify if the attributes of your QBE pattern are to be considered during execution as DISTINCT or not
     */
    public void setDistinct() {
        distinct = true;
    }

    /** find out if attributes of this QBE shall be selected distinctly
     * @return true if the values of the return objects are DISTINCT
     */
    public boolean isDistinct() {
        return distinct;
    }

    /** add a DISTINCT attribute
     * @param attribute the name of the attribute
     */
    public void addDistinctAttribute(String attribute) throws DisallowedAttributeException {

        // Names are stored in upper case, so the same name in a different case is stored only
        // once.
        if (!isAttribute(attribute))
            throw new DisallowedAttributeException("illegal attribute name: " + attribute);

        // add to list
        distinctAttributes.add(attribute.toUpperCase());

    }

    /** gets the DistinctAttribute Set, needed by QBL
     * @return Set of functions where his keys are columns to be included in SELECT clause
     */
    public Set<String> getDistinctAttributes() {
        return distinctAttributes;
    }

    /** gets the orderFunction HashMap
     * needed by QBL
     * @return list of functions where his keys are columns to included in ORDER BY clause, and values are function names (MIN/MAX/etc)
     */
    public Map<String,String> getOrderFunctions() {
        return orderFunctions;
    }

    /** adds a grouping attribute to the pattern. 
     * @param attribute the name of the attribute
     * @param code the function code
     * @exception DisallowedAttributeException if the function or the attribute is not defined
     */
    public void addGroupFunction(String attribute, int code) throws DisallowedAttributeException {

        // check the code
        if (!isFunctionCode(code))
            throw new DisallowedAttributeException("ilegal code QBEPattern.FUNC_xxx: " + code);

        // A second call for the same attribute replaces the earlier function.
        if (!this.isAttribute(attribute))
            throw new DisallowedAttributeException("illegal attribute name: " + attribute);

        // add to list
        groupFunctions.put(attribute.toUpperCase(), getFunctionName(code));

    }

    /** gets the groupFunctions, needed by QBL for GROUP BY
     * @return Map of functions where his keys are columns to be included in SELECT clause, and values are function names (MIN/MAX/etc.)
     */
    public Map<String, String> getGroupFunctions() {
        return groupFunctions;
    }

    /** to find out if 'this' QBE has an aggregate function attribute
     * @return true if aggregation functions are used/involved
     */
    public boolean hasAggregate() {
        return hasAggregate;
    }

    /** to find out if 'this' QBE has a DISTINCT expression
     * @return true if DISTINCT expressions are involved
     */
    public boolean hasDistinct() {
        return hasDistinct;
    }

    /**
     * This flag can only be switched on; nothing in this class clears it.
     */
    public void setHasDistinct() {
        hasDistinct = true;
    }

}
