/*
 * Base for domain records that carry an id, descriptive fields, a parent/child tree and a
 * query-by-example pattern. Identity rests on the id when both sides have one, else on primary-key
 * values read through getters named by getIdName, and the hash is cached after its first
 * computation. Validation checks the name, short name and description lengths against limits fixed
 * at construction. Most query methods forward to one lazily created QbePattern, so conditions,
 * sorts, joins and linked patterns accumulate on the object that later serves as the search
 * template; a few readers return null or 0 instead of creating it.
 */
package welroren.secsignersigg;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.bo.BoErrorType;

public abstract class BusinessObject implements Serializable, Cloneable {

    /**
     * Also the key for sign, used as its decimal string.
     */
    private static final long serialVersionUID = 20201001001L;
    /**
     * Sentinel typeId compared by hasNoType.
     */
    public static final Long NO_ID = Long.valueOf(-1L);

    protected BusinessObject parent;
    protected List<BusinessObject> children;
    /**
     * Cache filled by getPrimaryKeyValues; no setter clears it, so key values read once stay in
     * use.
     */
    protected Map<String, Object> primaryKeyValues;
    protected Long id;
    
    /**
     * Cached result of hashCode; 0 means not yet computed.
     */
    private int hashCache;
    protected String shortName;
    protected String label;
    protected String name;
    protected String description;
    protected Long parentId;
    protected Long secondaryId;
    protected Long typeId;
    protected Long tertiaryId;
    protected Date startDate;
    protected Date endDate;
    protected String code;
    protected String altLabel;

    private long modifiedTime;

    private long revision;

    /**
     * Created on first use by getHelper; holds the conditions, sorts, joins and linked patterns
     * added to this object.
     */
    protected QbePattern helper;
    protected String[] selectedAttributes;
    /**
     * Lazily set by getIdName to the simple class name plus "Id".
     */
    private String idName;
    /**
     * New objects start active.
     */
    protected boolean active = true;
    // query settings, not attributes: the ORDER BY text, the row limit, the no-lock read and
    // the position in a list
    private String orderBy;
    /**
     * Query row limit; 0 until set.
     */
    private long maxBoNr;
    private boolean noLock;
    private Long index;

    /**
     * The limits are counts of chars checked by validateAttributes; the no-argument form uses 512
     * for all three.
     */
    protected BusinessObject (int nameMaxLength, int shortNameMaxLength, int descriptionMaxLength) {
        this.nameMaxLength = nameMaxLength;
        this.shortNameMaxLength = shortNameMaxLength;
        this.descriptionMaxLength = descriptionMaxLength;
    }
    protected BusinessObject () {
        this(DEFAULT_NAME_MAX_LENGTH, DEFAULT_SHORT_NAME_MAX_LENGTH, DEFAULT_DESCRIPTION_MAX_LENGTH);
    }

    public int childCount() {
        return CollectionUtils.size(children);
    }
    public BusinessObject getParent() {
        return parent;
    }

    public boolean hasChildren() {
        return !CollectionUtils.isEmpty(children);
    }
    @Override
    public String toString() {
        // Falls back from name to description, short name, then id: a Customer with none of them
        // and id 7 prints "CustomerId(Id=7)".
        String name = getName();
        if (name == null) {
            name = getDescription();
        }
        if (name == null) {
            name = getShortName();
        }
        return name == null ? getIdName() + "(Id=" + getId() + ")" : name;
    }
    public String toDebugString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getName());
        sb.append(" ");
        sb.append("Object-hashcode: ").append(hashCode());
        sb.append("\n");
        String key;
        Method method;
        // Getters are looked up by the lower-cased attribute name; attributes without a getter are
        // skipped, and a failing getter adds only the exception name, with no line break.
        Map<String, Method> map = BeanAccessors.getGetters(this);
        for (String s : defAttributes()) {
            key = s.toLowerCase();
            method = map.get(key);
            if (method != null) {
                try {
                    sb.append(s).append( ": ").append(method.invoke(this)).append("\n");
                } catch( InvocationTargetException e ) {
                     sb.append("InvocationTargetException");
                } catch( IllegalAccessException e ) {
                     sb.append("IllegalAccessException");
                }
            }
        }
        return sb.toString();
    }
    public abstract String[] defAttributes();

    public String[] getAttributeNames() {
        return defAttributes();
    }

    public String[] getOptionalAttributes() {
        // Null means no optional attributes, so callers must check for null.
        return null;
    }

    // Hex-encoded HMAC of the data, keyed with the serialVersionUID string
    public static String sign (String data) {
        String key = Long.toString(BusinessObject.serialVersionUID);
        // The key string is also prefixed to the data, so the MAC covers key plus data.
        String src = key + data;
        Hmac hmac = new Hmac(new Sha256Digest());
        return HexUtil.toHex(hmac.calculate(src.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8)));
    }
    @Override
	public boolean equals(Object obj) {
		if (this == obj) {
		    return true;
		}
		// Classes must match exactly, so a subclass instance never equals an instance of its
		// parent type.
		if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}
		BusinessObject bo = (BusinessObject)obj;
		// Two ids decide alone; when both ids are null the primary-key maps are compared and a
		// lookup failure means unequal; one null id with one set id means unequal.
		if ((id != null) && (bo.getId() != null)) {
			return id.equals(bo.getId());
		} else if ((id == null) && (bo.getId() == null)) {
	        try {
	            return getPrimaryKeyValues().equals(bo.getPrimaryKeyValues());
	        } catch (Exception e) {
	            return false;
	        }
		}
		return false;
	}

	@Override
    public int hashCode() {
	    // A hash that works out to 0 is not cached and is recomputed on every call.
	    if (hashCache != 0) {
            return hashCache;
        }
        if (id != null) {
            // Example: id 42 gives 42; ids differing by a multiple of 2^32 share a hash, which
            // equals still tells apart.
            hashCache = id.intValue();
        } else if (!getIdName().startsWith(getClass().getSimpleName())) {
            // A failed key lookup is logged and falls back to the identity hash.
            try {
                hashCache = Objects.hash(getPrimaryKeyValues().values());
            } catch (LengthLimitException e) {
                Logger.logException(e);
                hashCache = super.hashCode();
            }
        } else {
            hashCache = super.hashCode();
        }
        return hashCache;
	}

    /**
     * Reads each comma-separated part of getIdName through its getter, in order: an id name
     * "OrderId,LineNo" yields two entries keyed OrderId and LineNo. Getter failures are rethrown
     * as LengthLimitException naming the class and method, and the filled map is kept and returned
     * as is on later calls.
     */
    public Map<String, Object> getPrimaryKeyValues() throws LengthLimitException {
        if (primaryKeyValues != null) {
            return primaryKeyValues;
        }
        primaryKeyValues = new LinkedHashMap<>(3, 1.0f);
        Object value;
        Method method;
        Map<String, Method> map = BeanAccessors.getGetters(this);
        for (String s : getIdName().split(",")) {
            value = null;
            String getter = s.toLowerCase();
            method = map.get(getter);
            if (method != null) {
                String name = getClass().getName() + "." + method.getName();
                try {
                    value = method.invoke(this);
                } catch( InvocationTargetException e ) {
                    throw new LengthLimitException(this, "getPK: get-method " + name + ": " + e.getTargetException().toString());
                } catch( IllegalAccessException e ) {
                    throw new LengthLimitException(this, "getPK: cannot access method " + name + ": " + e);
                }
            }
            // A part with no matching getter leaves value null, so it also throws here, with the
            // attribute name as message.
            if (value == null) {
                throw new LengthLimitException(this, s);
            } else {
                primaryKeyValues.put(s, value);
            }
        }
        return primaryKeyValues;
    }

	/**
	 * Identity comparison through Object.equals, bypassing the id and key rules of equals.
	 */
	public boolean equalsObject(BusinessObject obj) {
		return (super.equals(obj));
	}

	public Long getId() {
		return id;
	}

	public boolean isTemporary() {
	    return false;
	}

	public String getShortName() {
		return shortName;
	}
    public String getLabel() {
            return label;
    }
	public String getName() {
		return name;
	}
	public String getDescription() {
		return description;
	}
	public Long getParentId() {
		return parentId;
	}
	public Long getSecondaryId() {
		return secondaryId;
	}
	public Long getTypeId() {
		return typeId;
	}
	public Date getStartDate() {
		return startDate;
	}
	public Long getTertiaryId() {
		return tertiaryId;
	}
	public Date getEndDate() {
		return endDate;
	}

	/**
	 * A comma in the returned name marks a composite key for getPrimaryKeyValues and isSingleKey.
	 */
	public String getIdName() {
	    if (idName == null) {
	        idName = getClass().getSimpleName() + "Id";
        }
	    return idName;
	}

	public void setId(Long id) {
		this.id = id;
	}
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
    public void setLabel(String label) {
        this.label = label;
    }
	public void setName(String name) {
		this.name = name;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}
	/**
	 * Keeps parentId in step with the parent object; the parent's id is copied now, so an id the
	 * parent gets later is not picked up.
	 */
	public void setParent(BusinessObject parentBo) {
		parent = parentBo;
		if (parentBo != null) {
			setParentId(parentBo.getId());
		} else {
			setParentId((Long) null);
		}
	}
	public void setSecondaryId(Long secondaryId) {
		this.secondaryId = secondaryId;
	}
	/**
	 * The list is created on the first child; getChildren returns an empty list until then.
	 */
	public void addChild(BusinessObject bo) {
	    if (children == null) {
            children = new ArrayList<>();
        }
	    children.add(bo);
	}
	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}
	/**
	 * Only a typeId of -1 counts; a null typeId returns false.
	 */
	public boolean hasNoType() {
		return NO_ID.equals(typeId);
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public void setTertiaryId(Long tertiaryId) {
		this.tertiaryId = tertiaryId;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	/**
	 * Every pattern method that calls this creates the helper, bound to this object, on first use.
	 */
	private QbePattern getHelper() {
	    if (helper == null) {
	        helper = new QbePattern(this);
	    }
		return helper;
	}

	public String[] getUpdateNullAttributes() {
		return getHelper().getIsNullAttributes();
	}

	public void setUpdateNullAttributes(String... displayAttributes) {
		getHelper().setIsNullAttributes(displayAttributes);
	}

	public void setSortAttributes(String[] sortAttributes) {
		getHelper().addIsNullAttributes(sortAttributes);
	}

	public String[] getSortAttributes() {
		return getHelper().getIsNotNullAttributes();
	}

    public void addSortAttributes(String[] sortAttributes) {
        getHelper().setIsNotNullAttributes(sortAttributes);
    }

    public void removeSortAttributes(String[] sortAttributes) {
        getHelper().addIsNotNullAttributes(sortAttributes);
    }
	public String[] getGroupAttributes() {
		return getHelper().getGroupAttributes();
	}

	public String[] getFilterAttributes() {
		return getHelper().getOrderAttributes();
	}

    public String getCode() {
        return code;
    }
    public String getAltLabel() {
        return altLabel;
    }
    public void setCode(String code) {
        this.code = code;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }
    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }
    public Long getRevision() {
        return revision;
    }

    /**
     * Lengths are in chars, not bytes, and null values pass; checkMaxBytes is the byte-based
     * check.
     */
    public void validateAttributes() throws LengthLimitException {
        checkMaxLength("ShortName", getShortName(), shortNameMaxLength);
        checkMaxLength("Name", getName(), nameMaxLength);
        checkMaxLength("Description", getDescription(), descriptionMaxLength);
    }

    public void validate() throws LengthLimitException {
        validateAttributes();
    }

    protected void checkMaxBytes(String value, String attributeName, int limit)
            throws LengthLimitException {
        // Counts encoded bytes: "é" is one char but two bytes, so a limit of 1 rejects it.
        if (value != null && value.getBytes(StandardCharsets.UTF_8).length > limit) {
            throw new LengthLimitException(this, "The attribute " + attributeName
                    + " is too long. It can store at most " + limit + " bytes.", BoErrorType.TOO_LONG);
        }
    }
    
	protected void checkMaxLength(String name, String value, int maxLength) throws LengthLimitException {
		if (value != null && value.length() > maxLength) {
            throw new LengthLimitException(this, name, BoErrorType.TOO_LONG, maxLength);
		}
	}

	protected void checkRequiredMaxLength(String name, String value, int maxLength) throws LengthLimitException {
		// Runs first, so a null value throws REQUIRED before length() is reached.
		checkRequired(name, value);
		if (value.length() > maxLength) {
            throw new LengthLimitException(this, name, BoErrorType.TOO_LONG, maxLength);
		}
	}

	protected void checkRequired(String name, Object value) throws LengthLimitException {
	    if (value == null) {
            throw new LengthLimitException(this, name, BoErrorType.REQUIRED);
	    }
	}

	public boolean isPersistent() {
	    return true;
	}

    @Override
	public Object clone() throws CloneNotSupportedException {
        // Object.clone is shallow: the copy shares helper, children, the cached key map and the
        // cached hash with this object.
        return super.clone();
	}

	public int getAttributeIndex(String attributeName) throws AttributeNotFoundException {
	    // Without a helper, or when it reports -1, the index is 0.
	    int idx = -1;
	    if (helper != null) {
	        idx = helper.getAttributeCode(attributeName);
	    }
        if (idx == -1) {
            idx = 0;
        }
        return idx;
	}
	public BusinessObject getSecondPattern() {
	    if (helper != null) {
	        return helper.getSecondPattern();
	    } else {
	        return null;
	    }
	}
	public Map<String, Object> getExtraValues() {
        if (helper == null) {
            return null;
        }
        return helper.getExtraValues();
	}
	public void addCondition(String attributeName, int op, Object second) throws DatabaseException
	{
        // IN-type conditions need the pattern's own attribute value to be unset
        if (op == 12 || op == 13) {
    		Method method;
    		Object value = null;
    		String getter;
    		Map<String, Method> map = BeanAccessors.getGetters(this);
            String id = attributeName;
            // The id attribute is read through the Id getter, matched case-insensitively against
            // getIdName.
            if (attributeName.equalsIgnoreCase(getIdName())) {
            	id = "Id";
            }
            getter = id.toLowerCase();
            method = map.get(getter);
            if (method != null) {
                String name = method.getName();
                try {
                    value = method.invoke(this);
                }
                catch (Exception e) {
                    // A failing getter is logged and treated as null, so the condition is still
                    // added.
                    Logger.logException(e);
                }
            }
            // A set value would clash with the IN list, so the call is logged and refused before
            // the helper sees it.
            if (value != null) {
                String comment = "Attribute "+ attributeName + " in pattern BO " + getClass().getName() + " is not null which is not compatible with IN type of condition. "
                    + System.lineSeparator() +
                    "If two conditions like \" IN ? \" and another one involving the value of "+ attributeName + " should be used in the same SQL statement that would require two separate pattern BO and addAndPattern() so that each pattern may handle each of the conditions.";
                DatabaseException exc = new DatabaseException(comment);
                Logger.logException(exc);
                throw exc;
            }
        }
		try {
			getHelper().addOperator(attributeName, op, second);
		} catch (DatabaseException e) {
			throw e;
		} catch (BoException e) {
			// The pattern's attribute checks are reported as DatabaseException, as the callers expect.
			throw new DatabaseException(e.getMessage(), e);
		}
	}
	public void addSort(String attributeName, int op) throws AttributeNotFoundException, DisallowedAttributeException{
		getHelper().addNullOperator(attributeName, op);
	}

	/**
	 * Same exception handling as addCondition: DatabaseException passes through and any other
	 * BoException is wrapped.
	 */
	public void addRange(String attributeName, int op, Object first, Object second) throws DatabaseException {
		try {
			getHelper().addOperatorWithSecondValue(attributeName, op, first, second);
		} catch (DatabaseException e) {
			throw e;
		} catch (BoException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

    public void addLink(BusinessObject bo) throws DisallowedAttributeException {
        getHelper().addPattern(bo);
    }

    public List<BusinessObject> getLinkedObjects() {
        return getHelper().getOrPatterns();
    }

    public void removeLink(BusinessObject bo) throws DisallowedAttributeException {
        getHelper().addOrPattern(bo);
    }

    public List<BusinessObject> getInverseLinks() {
        return getHelper().getAndPatterns();
    }

    public void save(BusinessObject bo) throws DisallowedAttributeException {
        getHelper().addAndPattern(bo);
    }

    public void addUnionPattern(BusinessObject bo) throws DisallowedAttributeException {
        getHelper().addUnionPattern(bo);
    }

    public List<BusinessObject> getPendingLinks() {
        return getHelper().getUnionPatterns();
    }

    public void setSchemaNameForNestedSelect(String column) {
        getHelper().setSubqueryName(column);
    }

    public String getSchemaNameForNestedSelect(){
        return getHelper().getSubqueryName();
    }

    public void setTableNameForNestedSelect(String table) {
        getHelper().setSortName(table);
    }

    public String getTableNameForNestedSelect(){
        return getHelper().getSortName();
    }

    public List<BusinessObject> getRelatedList() {
        return getHelper().getIntersectPatterns();
    }
    public void addRelation(BusinessObject bo, String[] leftAttributes, String[] rightAttributes) throws DisallowedAttributeException {
        getHelper().addInnerJoinPattern(bo, leftAttributes, rightAttributes);
    }
    public List<BusinessObject> getRelations() {
        return getHelper().getInnerJoinPatterns();
    }
    public List<String[]> getPairs() {
        return getHelper().getInnerJoinLeftAttributes();
    }
    public List<String[]> getSearchValues() {
        return getHelper().getInnerJoinRightAttributes();
    }
    public List<? extends BusinessObject> getChildren() {
        // Returns the stored list itself when present, not a copy.
        return children == null ? Collections.emptyList() : children;
    }
    public String[] getSelectedAttributes() {
        return selectedAttributes;
    }
    public void setSelectedAttributes(String[] selectedAttributes) {
        this.selectedAttributes = selectedAttributes;
    }
    public void setActive(boolean active) {
        this.active = active;
    }
    public boolean isActive() {
        return active;
    }
    public String getCondition() {
        return getHelper().getAliasOne();
    }
    public String getOrderBy() {
        return orderBy;
    }
    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
    public List<BusinessObject> getJoins() {
        return getHelper().getJoinPatterns();
    }
    public void remove(BusinessObject bo) {
        if (bo.getClass() != this.getClass()) {
        }
        // Same helper call as setSelectTemplate, so each replaces the value set by the other.
        getHelper().setOuterPattern(bo);
    }
    public BusinessObject getRootObject() {
        return getHelper().getOuterPattern();
    }

    public void addWhereFunctionPattern(String attributeName, int typeOperator) throws DisallowedAttributeException {
        getHelper().addFunctionAttribute(attributeName, typeOperator);
    }
    public Map<String, String> getAliases() {
        return getHelper().getFunctionAttributes();
    }
    public void reset() {
        getHelper().setDistinct();
    }
    public boolean hasSelection() {
        return getHelper().isDistinct();
    }
    public void addDistinctAttribute(String attributeName) throws DisallowedAttributeException {
        getHelper().addDistinctAttribute(attributeName);
    }
    public Set<String> getKeySet() {
        return getHelper().getDistinctAttributes();
    }
    public Map<String, String> getSortMap() {
        return getHelper().getOrderFunctions();
    }
    public void addGroupFunction(String attributeName, int typeOperator) throws DisallowedAttributeException {
        getHelper().addGroupFunction(attributeName, typeOperator);
    }
    public Map<String, String> getFilterMap() {
        return getHelper().getGroupFunctions();
    }
    public boolean isDistinct() {
        return getHelper().hasAggregate();
    }

    public long getMaxBoNr() {
        return maxBoNr;
    }
    public void setMaxBoNr(long maxBoNr) {
        this.maxBoNr = maxBoNr;
    }
    public boolean isNoLock() {
        return noLock;
    }
    /**
     * One-way: no call clears the flag again.
     */
    public void setNoLock() {
        noLock = true;
    }
    public Long getIndex() {
        return index;
    }
    public void setIndex(Long index) {
        this.index = index;
    }

    public boolean isLocked() {
        return getHelper().hasDistinct();
    }
    public void resetState() {
        getHelper().setHasDistinct();
    }
    public boolean isSingleKey() {
        // True for a single key column on a persisted type; a comma in the id name means a
        // composite key.
        return !getIdName().contains(",") && isPersistent();
    }

    /**
     * Example: a persistent Customer with attributes name and code gives "CustomerId, name, code";
     * a non-persistent one omits the id name.
     */
    public String getAttributeSummary() {
        List<String> summary = new ArrayList<>();
        if (isPersistent()) {
            summary.add(getIdName());
        }
        Collections.addAll(summary, defAttributes());
        return String.join(", ", summary);
    }
    public void setWhereClause(String name) {
        getHelper().setAliasThree(name);
    }
    public String getWhereClause() {
        return getHelper().getAliasThree();
    }
    public void setGroupBy(String attribute) {
        getHelper().setAliasFour(attribute);
    }
    public String getGroupByClause() {
        return getHelper().getAliasFour();
    }
    /**
     * Calls getHelper, so it creates the helper if absent; the last term needs extra values both
     * present and non-empty, as && binds tighter than ||.
     */
    public boolean hasDefinitions() {
        return getJoins() != null || getSortAttributes() != null || getUpdateNullAttributes() != null || getFilterAttributes() != null || getGroupAttributes() != null || getPendingLinks() != null || getRelatedList() != null
                || getExtraValues() != null && !getExtraValues().isEmpty();
    }
    public List<BusinessObject> getAssociations() {
        return getHelper().getSubqueries();
    }


    /**
     * Static fields are initialised before any constructor runs, so the no-arg constructor sees
     * 512 even though they are declared below it.
     */
    private static int DEFAULT_NAME_MAX_LENGTH = 512;
    private static int DEFAULT_SHORT_NAME_MAX_LENGTH = 512;
    private static int DEFAULT_DESCRIPTION_MAX_LENGTH = 512;
    protected int nameMaxLength;
    protected int shortNameMaxLength;
    protected int descriptionMaxLength;

    /** The second name accessor some objects override; it is the name by default. */
    public String getName2() {
        return getName();
    }

    public void setName2(String name) {
        setName(name);
    }

    /** Names this pattern in a joined query. */
    public void setAlias(String alias) {
        getHelper().setAliasOne(alias);
    }

    /** Sets the pattern whose selected attributes are the columns this pattern adds to the result of a joined query. */
    public void setSelectTemplate(BusinessObject template) {
        getHelper().setOuterPattern(template);
    }
}
