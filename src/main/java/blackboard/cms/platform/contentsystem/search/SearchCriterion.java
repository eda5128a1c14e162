/*
 * Describes one condition of a DASL search: a property name and namespace prefix, an operator, and
 * either one value or a list of values joined by and or or. The nested enums hold namespace
 * prefixes and URIs, operators, WebDAV element names and searchable properties, which
 * DaslXmlGenerator turns into elements. Each enum stores its namespace as the prefix with a
 * trailing colon. Attribute.fromName and Operator.findOperator map incoming strings to constants.
 */
package blackboard.cms.platform.contentsystem.search;

import blackboard.cms.util.CSConfig;
import blackboard.util.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchCriterion
{
	/**
	 * Prefix used by getQualifiedName to form namespace declaration attribute names.
	 */
	private static final String XMLNS_PREFIX = "xmlns"; //$NON-NLS-1$

	/**
	 * Stay null when a constructor is given a null Attribute.
	 */
	private String _name;
	private String _namespace;
	private String _value;
	private Operator _operator;
	/**
	 * Decides whether the generator reads _values or _value; only the list constructors set it
	 * true.
	 */
	private boolean _isMultiValued;
	private boolean _isAndConjunction;
	private List<String> _values;

	/**
	 * Each constant pairs a short prefix with a namespace URI; Custom reads its URI from CSConfig
	 * when the enum class initializes.
	 */
	public enum Namespace
	{
		Alignment("CS", "http://blackboard.com/namespaces/content-system"), //$NON-NLS-1$ //$NON-NLS-2$
		Custom("C", CSConfig.getCustomMetadataNameSpace()), //$NON-NLS-1$
		Metadata("S", "blackboard.com"), //$NON-NLS-1$ //$NON-NLS-2$
		WebdavBasic("D", "DAV:"), //$NON-NLS-1$ //$NON-NLS-2$
		WebdavExtended("X", "http://www.bridelin.com/namespaces/StorageServer"); //$NON-NLS-1$ //$NON-NLS-2$

		String _name;
		String _value;

		Namespace(String name, String value)
		{
			_name = name;
			_value = value;
		}

		public String getName()
		{
			// Returns the prefix with a colon, e.g. D:, which the other enums store and
			// buildElement joins to a local name.
			return String.format("%s:", _name); //$NON-NLS-1$
		}

		public String getQualifiedName()
		{
			// Returns the declaration attribute name, e.g. xmlns:D, which getXML sets on the root
			// element.
			return String.format("%s:%s", XMLNS_PREFIX, _name); //$NON-NLS-1$
		}

		public String getValue()
		{
			return _value;
		}
	}

	/**
	 * Each negated operator shares its positive operator's element name (IS_NOT_LIKE writes like),
	 * so the generator must express negation through a wrapping not element.
	 */
	public enum Operator
	{
		AND(Namespace.WebdavBasic, "and"), //$NON-NLS-1$
		COMMENTS_CONTAINS(Namespace.WebdavExtended, "comment-contains"), // comment-contains is a special case //$NON-NLS-1$
		CONTAINS(Namespace.WebdavExtended, "contains"), //$NON-NLS-1$
		EQUALS(Namespace.WebdavBasic, "eq"), //$NON-NLS-1$
		GREATER_THAN(Namespace.WebdavBasic, "gt"), //$NON-NLS-1$
		IS_COLLECTION(Namespace.WebdavBasic, "is-collection"), //$NON-NLS-1$
		IS_DEFINED(Namespace.WebdavBasic, "is-defined"), //$NON-NLS-1$
		IS_NOT_COLLECTION(Namespace.WebdavBasic, "is-collection"), //$NON-NLS-1$
		IS_NOT_DEFINED(Namespace.WebdavBasic, "is-defined"), //$NON-NLS-1$
		IS_NOT_EQUAL(Namespace.WebdavBasic, "eq"), //$NON-NLS-1$
		IS_NOT_LIKE(Namespace.WebdavBasic, "like"), //$NON-NLS-1$
		IS_NOT_LIKE_WILDCARD(Namespace.WebdavBasic, "like"), //$NON-NLS-1$
		LESS_THAN(Namespace.WebdavBasic, "lt"), //$NON-NLS-1$
		LIKE(Namespace.WebdavBasic, "like"), //$NON-NLS-1$
		LIKE_WILDCARD(Namespace.WebdavBasic, "like"), //$NON-NLS-1$
		NOT(Namespace.WebdavBasic, "not"), //$NON-NLS-1$
		OR(Namespace.WebdavBasic, "or"), //$NON-NLS-1$
		SOME_EQUAL(Namespace.WebdavExtended, "some-eq"); //$NON-NLS-1$

		private String _name;
		private String _namespace;

		Operator(Namespace namespace, String name)
		{
			_namespace = namespace.getName();
			_name = name;
		}

		public String getNamespace()
		{
			return _namespace;
		}

		public String getName()
		{
			return _name;
		}

		/**
		 * Tries the constant named by the upper-cased value, e.g. like gives LIKE. If that fails,
		 * equalto and on give EQUALS, lessthan and before give LESS_THAN, and morethan and after
		 * give GREATER_THAN. Any other value rethrows the original exception.
		 */
		public static Operator findOperator(String value)
		{
			try
			{
				return valueOf(value.toUpperCase());
			}
			catch (RuntimeException exc)
			{
				if (StringUtil.isEqual("equalto", value) || StringUtil.isEqual("on", value))
				{
					return EQUALS;
				}
				else if (StringUtil.isEqual("lessthan", value) || StringUtil.isEqual("before", value))
				{
					return LESS_THAN;
				}
				else if (StringUtil.isEqual("morethan", value) || StringUtil.isEqual("after", value))
				{
					return GREATER_THAN;
				}
				else
				{
					throw exc;
				}
			}
		}
	}

	/**
	 * Element names used to build the request structure; a shared local name is told apart by
	 * prefix, as From writes D:from and RangeBegin writes X:from.
	 */
	public enum WebDAVAttribute
	{
		BasicSearch(Namespace.WebdavBasic, "basicsearch"), //$NON-NLS-1$
		ContentLength(Namespace.WebdavBasic, "getcontentlength"), //$NON-NLS-1$
		Depth(Namespace.WebdavBasic, "depth"), //$NON-NLS-1$
		From(Namespace.WebdavBasic, "from"), //$NON-NLS-1$
		HREF(Namespace.WebdavBasic, "href"), //$NON-NLS-1$
		Limit(Namespace.WebdavBasic, "limit"), //$NON-NLS-1$
		Literal(Namespace.WebdavBasic, "literal"), //$NON-NLS-1$
		LocalPath(Namespace.WebdavExtended, "localpath"), //$NON-NLS-1$
		NResults(Namespace.WebdavBasic, "nresults"), //$NON-NLS-1$
		Order(Namespace.WebdavBasic, "orderby"), //$NON-NLS-1$
		OrderElement(Namespace.WebdavBasic, "order"), //$NON-NLS-1$
		OrderAscending(Namespace.WebdavBasic, "ascending"), //$NON-NLS-1$
		OrderDescending(Namespace.WebdavBasic, "descending"), //$NON-NLS-1$
		Property(Namespace.WebdavBasic, "prop"), //$NON-NLS-1$
		Range(Namespace.WebdavExtended, "range"), //$NON-NLS-1$
		RangeBegin(Namespace.WebdavExtended, "from"), //$NON-NLS-1$
		RangeEnd(Namespace.WebdavExtended, "to"), //$NON-NLS-1$
		Scope(Namespace.WebdavBasic, "scope"), //$NON-NLS-1$
		SearchRequest(Namespace.WebdavBasic, "searchrequest"), //$NON-NLS-1$
		Select(Namespace.WebdavBasic, "select"), //$NON-NLS-1$
		Where(Namespace.WebdavBasic, "where"), //$NON-NLS-1$
		VirtualServer(Namespace.WebdavExtended, "vserver"); //$NON-NLS-1$

		String _name;
		String _namespace;

		WebDAVAttribute(Namespace namespace, String name)
		{
			_name = name;
			_namespace = namespace.getName();
		}

		public String getName()
		{
			return _name;
		}

		public String getNamespace()
		{
			return _namespace;
		}
	}

	/**
	 * Searchable properties with the prefix and local name used in prop, order and predicate
	 * elements.
	 */
	public enum Attribute
	{
		Alignment(Namespace.Alignment, "sog-alignments"), //$NON-NLS-1$
		ContentType(Namespace.WebdavBasic, "getcontenttype"), //$NON-NLS-1$
		Creator(Namespace.WebdavExtended, "createdby"), //$NON-NLS-1$
		DateCreated(Namespace.WebdavBasic, "creationdate"), //$NON-NLS-1$
		DateModified(Namespace.WebdavBasic, "getlastmodified"), //$NON-NLS-1$
		FullPath(Namespace.WebdavExtended, "fullpath"), //$NON-NLS-1$
		LastModifiedBy(Namespace.WebdavExtended, "lastmodifiedby"), //$NON-NLS-1$
		LinkedByLocation(Namespace.Metadata, "linked"), //$NON-NLS-1$
		Name(Namespace.WebdavBasic, "displayname"), //$NON-NLS-1$
		OrphanedByLocation(Namespace.Metadata, "orphanedbylocation"), //$NON-NLS-1$
		OrphanedByUser(Namespace.Metadata, "orphanedbyuser"), //$NON-NLS-1$
		Owner(Namespace.WebdavBasic, "owner"), //$NON-NLS-1$
		ResourceType(Namespace.WebdavBasic, "resourcetype"), //$NON-NLS-1$
		Size(Namespace.WebdavBasic, "getcontentlength"), //$NON-NLS-1$
		XContentType(Namespace.WebdavExtended, "xgetcontenttype"); //$NON-NLS-1$

		String _name;
		String _namespace;

		/**
		 * Filled once at class initialization with every constant under its local name, then four
		 * short aliases, and wrapped so it cannot be changed.
		 */
		private static final Map<String, Attribute> attMap;
		static
		{
			attMap = Collections.unmodifiableMap(new HashMap<String, Attribute>()
			{
				/** serial version is needed **/
				private static final long serialVersionUID = 1L;
				{
					for (final Attribute att : Attribute.values())
					{
						put(att.getName(), att);
					}

					// and aliases
					put("creation", Attribute.DateCreated);
					put("lastmod", Attribute.DateModified);
					put("lastmodby", Attribute.LastModifiedBy);
					put("creator", Attribute.Creator);
				}
			});
		}

		Attribute(Namespace namespace, String name)
		{
			_name = name;
			_namespace = namespace.getName();
		}

		public String getName()
		{
			return _name;
		}

		public String getNamespace()
		{
			return _namespace;
		}

		/**
		 * Lookup is exact and case-sensitive: lastmod gives DateModified, while unknown names such
		 * as LastMod give null.
		 */
		public static Attribute fromName(String name)
		{
			return attMap.get(name);
		}

	}

	/**
	 * This is a constructor for a single value
	 * 
	 * @param att
	 * @param value
	 * @param operator
	 */
	public SearchCriterion(Attribute att, String value, Operator operator)
	{
		// A null attribute leaves name and namespace null.
		if (att != null)
		{
			_name = att.getName();
			_namespace = att.getNamespace();
		}
		_value = value;
		_operator = operator;
		_isMultiValued = false;
		_isAndConjunction = false;
	}

	/**
	 * This is a constructor for a single value that also directly accepts string attributes.
	 * 
	 * @param name
	 * @param namespace
	 * @param value
	 * @param operator
	 */
	protected SearchCriterion(String name, String namespace, String value, Operator operator)
	{
		// Takes a raw name and prefix; used by subclasses and by the generator when it splits a
		// multi-valued criterion.
		_name = name;
		_namespace = namespace;
		_value = value;
		_operator = operator;
		_isMultiValued = false;
		_isAndConjunction = false;
	}

	/**
	 * Create a search criterion when there are multiple values
	 * 
	 * @param att
	 * @param values
	 * @param operator
	 * @param isAndConjunction is an and conjunction or not.
	 */
	public SearchCriterion(Attribute att, List<String> values, Operator operator, boolean isAndConjunction)
	{
		if (att != null)
		{
			_name = att.getName();
			_namespace = att.getNamespace();
		}

		// The list is stored as given and _value stays null; the conjunction flag applies only
		// when there are two or more values.
		_value = null;
		_isMultiValued = true;
		_isAndConjunction = isAndConjunction;
		_values = values;
		_operator = operator;
	}

	/**
	 * Create a multivalue criterion, with the assumption that this criterion is an "AND" operation.
	 * 
	 * @param att
	 * @param values
	 * @param operator
	 */
	public SearchCriterion(Attribute att, List<String> values, Operator operator)
	{
		// Defaults the values to an and conjunction.
		this(att, values, operator, true);
	}

	public String getName()
	{
		return _name;
	}

	public String getNamespace()
	{
		return _namespace;
	}

	public String getValue()
	{
		return _value;
	}

	public Operator getOperator()
	{
		return _operator;
	}

	public boolean isMultiValued()
	{
		return _isMultiValued;
	}

	public boolean isAndConjunction()
	{
		return _isAndConjunction;
	}

	public List<String> getValues()
	{
		return _values;
	}
}
