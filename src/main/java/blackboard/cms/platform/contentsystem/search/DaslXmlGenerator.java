/*
 * Builds the XML body of a DASL search request from a DaslQuery and returns it as a string. getXML
 * creates a fresh DOM document in _doc. Under searchrequest and basicsearch it adds the select, an
 * optional from scope, the where predicates, orderby and limit, then the vserver and localpath
 * elements as later children of searchrequest. The where predicates come from
 * buildCriterionElement, which recurses through junctions and splits multi-valued criteria into
 * one element per value. Every element is created by buildElement against the shared _doc, so all
 * builder methods depend on getXML having set _doc first.
 */
package blackboard.cms.platform.contentsystem.search;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.xml.XmlUtil;

import com.bridelin.webui.BbWebuiUtil;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class DaslXmlGenerator
{
	/**
	 * DOM requires this namespace URI in setAttributeNS whenever the attribute name carries the
	 * xmlns prefix, as the declarations in getXML do.
	 */
	private static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/"; //$NON-NLS-1$
	private static final String CASE_SENSITIVITY = "casesensitive"; // yes, lowercase is used here //$NON-NLS-1$
	private static final String CASE_INSENSITIVE = "0"; //$NON-NLS-1$
	/**
	 * Result cap written as nresults when the query has no valid range and its limit is not
	 * ignored.
	 */
	private static final String MAX_RESULTS = "1000"; //$NON-NLS-1$

	private final DaslQuery _query;
	/**
	 * Replaced at the start of each getXML call and used by every builder method to create nodes,
	 * so those methods only work inside a getXML run.
	 */
	private Document _doc;

	private DaslXmlGenerator(DaslQuery daslQuery)
	{
		_query = daslQuery;
	}

	/**
	 * Each call returns a new generator, so each instance has its own _doc.
	 */
	public static DaslXmlGenerator getInstance(DaslQuery query)
	{
		return new DaslXmlGenerator(query);
	}

	public String getXML()
	{
		// A fresh document per call keeps repeated getXML calls from accumulating elements in one
		// tree.
		_doc = XmlUtil.buildDocument();
		_doc.setXmlVersion("1.0"); //$NON-NLS-1$
		// <D:searchrequest ...namespace decl...>
		final Element searchRequest = buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute.SearchRequest, _doc
				.getDocumentElement());
		// set the namespace declarations on the search request element
		for (final SearchCriterion.Namespace ns : SearchCriterion.Namespace.values())
		{
			// Declares every prefix on the root, e.g. xmlns:D with value DAV:, so the prefixed
			// element names built below resolve.
			searchRequest.setAttributeNS(XMLNS_URI, ns.getQualifiedName(), ns.getValue());
		}
		// searchRequest was built without a parent and becomes the document root here; everything
		// else hangs beneath it.
		_doc.appendChild(searchRequest);
		// <D:basicsearch>
		final Element basicSearch = buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute.BasicSearch,
				searchRequest);

		//
		// Build <D:select> portion of query
		// <D:select>
		// <D:prop>
		// <D:getcontentlength/>
		// </D:prop>
		// </D:select>
		//
		final Element selectElement = buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute.Select, basicSearch);
		// The select clause asks for getcontentlength only.
		final Element propertyElement = buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute.Property,
				selectElement);
		buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute.ContentLength, propertyElement);
		//
		// Build <D:from> portion of query, if a starting point exists
		// <D:from>
		// <D:scope>
		// <D:href>/path/to/folder/</D:href>
		// <D:depth>infinity</D:depth>
		// </D:scope>
		// </D:from>
		//
		if (StringUtil.notEmpty(_query.getFrom()))
		{
			// The scope is written only when the query has a starting folder; href is the full
			// WebDAV URL of that folder, and depth comes from the query.
			final Element from = buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute.From, basicSearch);
			final Element scope = buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute.Scope, from);
			buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute.HREF, UrlUtil
					.calculateFullUrl(BbWebuiUtil.getWebdavURL(_query.getFrom())), scope);
			buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute.Depth, _query._depth.toString(), scope);
		}
		//
		// Build the <D:where> predicates that are generated.
		//
		// <D:where>
		// <D:and>
		// <D:or>
		// <D:eq>
		// <D:prop>
		// <B:foobar/>
		// </D:prop>
		// <D:literal>value</D:literal>
		// </D:eq>
		// <D:eq>
		// <D:prop>
		// <B:foobar/>
		// </D:prop>
		// <D:literal>value</D:literal>
		// </D:eq>
		// </D:or>
		// </D:and>
		// </D:where>
		//
		if (CollectionUtils.notEmpty(_query._criteria))
		{
			final Element where = buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute.Where, basicSearch);

			Element container = where;
			// One criterion goes straight under where. Several go under and, and when not all are
			// and-ed an or is nested inside the and; e.g. three criteria with getIsAllAnd false
			// give where/and/or/(c1, c2, c3).
			if (_query._criteria.size() > 1)
			{
				final Element and = buildOperatorElement(SearchCriterion.Operator.AND, where);
				container = and;
				if (!_query.getIsAllAnd())
				{
					container = buildOperatorElement(SearchCriterion.Operator.OR, and);
				}

			}
			for (final SearchCriterion criterion : _query._criteria)
			{
				buildCriterionElement(criterion, container);
			}
		}
		// Adds an orderby clause only when the query's order map has entries.
		getOrderByClause(basicSearch);

		// Add the <D:limit> portion of the query, if applicable
		buildLimitElement(basicSearch);

		// Add the vserver parameter
		buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute.VirtualServer, //
				BridelinContextUtil.getVirtualServer().getName(), searchRequest);
		// Add the local path
		buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute.LocalPath, _query.getFrom(), searchRequest);

		try
		{
			// Any failure while serializing is rethrown as a RuntimeException wrapping the cause;
			// on success the whole XML is logged at debug level.
			final String results = XmlUtil.createStringFromDoc(_doc);
			LogServiceFactory.getInstance().logDebug("DaslXMLGenerator results are : " + results); //$NON-NLS-1$
			return results;
		}
		catch (final Exception exc)
		{
			throw new RuntimeException("DASL document generation failed", exc); //$NON-NLS-1$
		}
	}

	/**
	 * A junction with no children writes nothing. With one child, that child is written straight
	 * into root. Otherwise the children go under a new and or or element, chosen by
	 * isAndConjunction, and nested junctions recurse the same way.
	 */
	protected void buildCriterionElement(SearchCriterion criterion, final Element root)
	{
		if (criterion instanceof SearchJunctionCriterion)
		{
			final SearchJunctionCriterion junction = (SearchJunctionCriterion)criterion;
			if (CollectionUtils.isEmpty(junction.getChildren()))
			{
				return;
			}

			Element newRoot = null;

			if (junction.getChildren().size() == 1)
			{
				newRoot = root;
			}
			else if (junction.isAndConjunction())
			{
				newRoot = buildOperatorElement(SearchCriterion.Operator.AND, root);
			}
			else
			{
				newRoot = buildOperatorElement(SearchCriterion.Operator.OR, root);
			}

			for (SearchCriterion sc : junction.getChildren())
			{
				buildCriterionElement(sc, newRoot);
			}
		}

		// Reached by junctions too, after their children; a junction is built through the
		// multi-value constructor, so it takes the multi-value branch.
		buildInteriorCriterionElement(criterion, root);
	}

	/**
	 * Dispatches on isMultiValued: a list of values goes to the multi-value builder, a single
	 * value to the single-value builder.
	 */
	private void buildInteriorCriterionElement(final SearchCriterion criterion, final Element root)
	{
		if (criterion.isMultiValued())
		{
			buildMultiValueCriterionXml(criterion, root);
		}
		else
		{
			buildSingleValueCriterionElement(criterion, root);
		}
	}

	/**
	 * Handles Dasl XML for a criterion that has multiple values. If there is more than one value in the criterion, an
	 * AND or an OR at this level is applied, based on the evaluation of the isAndConjunction() method.
	 * 
	 * Here we build the following structure:
	 * 
	 * ... <AND|OR> ... <D:op>value 1</D:op> ... <D:op>value N</D:op> ... </AND|OR> ...
	 * 
	 * @param criterion the multi-valued criterion
	 * @param parent the element the generated elements are appended to
	 */
	private void buildMultiValueCriterionXml(SearchCriterion criterion, Element parent)
	{
		final List<String> values = criterion.getValues();
		if (CollectionUtils.isEmpty(values))
		{
			return;
		}

		Element multiValueRoot;

		// If only one element is in the list, do not use an AND/OR container.
		if (values.size() == 1)
		{
			multiValueRoot = parent;
		}
		else
		{
			// With two or more values, the criterion's own conjunction flag picks the and or or
			// container.
			if (criterion.isAndConjunction())
			{
				multiValueRoot = buildOperatorElement(SearchCriterion.Operator.AND, parent);
			}
			else
			{
				multiValueRoot = buildOperatorElement(SearchCriterion.Operator.OR, parent);
			}
		}

		for (String value : criterion.getValues())
		{
			// Each value becomes a new single-valued criterion with the same name, namespace and
			// operator; e.g. values a and b with or give or/(like a, like b).
			buildInteriorCriterionElement(new SearchCriterion(criterion.getName(), criterion.getNamespace(), value,
					criterion.getOperator()), multiValueRoot);
		}
	}

	/**
	 * Returns a detached element that the caller attaches later, once it knows whether a not
	 * wrapper is needed.
	 */
	private Element buildOperatorElement(SearchCriterion.Operator op)
	{
		return buildOperatorElement(op, null);
	}

	private Element buildOperatorElement(SearchCriterion.Operator op, Element parent)
	{
		final Element operatorElement = buildElement(op.getNamespace(), op.getName(), null);
		// All four like variants get casesensitive="0" so matching ignores case; other operators
		// get no attribute.
		switch (op)
		{
			case LIKE:
			case LIKE_WILDCARD:
			case IS_NOT_LIKE:
			case IS_NOT_LIKE_WILDCARD:
				operatorElement.setAttribute(CASE_SENSITIVITY, CASE_INSENSITIVE);
				break;
			default:
				break;
		}
		if (parent != null)
		{
			parent.appendChild(operatorElement);
		}
		return operatorElement;
	}

	private Element buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute att, Element parent)
	{
		return buildWebDAVAttributeElement(att, null, parent);
	}

	/**
	 * The text value is optional, and buildElement adds it only when non-empty; a null parent
	 * leaves the element detached.
	 */
	private Element buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute att, String value, Element parent)
	{
		final Element attElement = buildElement(att.getNamespace(), att.getName(), value);
		if (parent != null)
		{
			parent.appendChild(attElement);
		}
		return attElement;
	}

	private void buildSingleValueCriterionElement(SearchCriterion criterion, Element parent)
	{
		// The operator's string form is the key passed to the SearchPropertyFactory lookups below.
		final String op = criterion.getOperator().toString();
		final SearchCriterion.Operator operator = criterion.getOperator();
		final String propname = criterion.getName();
		final String propnamespace = criterion.getNamespace();
		String value = null;
		Element singleValueChild = null;

		// The like cases fall into default after escaping. IS_NOT_COLLECTION and IS_NOT_DEFINED
		// create a not wrapper and fall into their positive case, which fills it.
		switch (operator)
		{
			case LIKE:
			case LIKE_WILDCARD:
			case IS_NOT_LIKE:
			case IS_NOT_LIKE_WILDCARD:
				// Backslashes in like values are doubled before the value is wrapped in wildcards.
				value = escapeDaslLiteral(criterion.getValue());
			default:
				// Still empty when the operator is not a like variant or the escaped value was
				// empty; the raw value is used then.
				if (StringUtil.isEmpty(value))
				{
					value = criterion.getValue();
				}
				String wildcard;

				// The not wrapper is appended to parent first, and the comparison goes inside it.
				if (SearchPropertyFactory.lookupNot(op))
				{
					singleValueChild = buildOperatorElement(SearchCriterion.Operator.NOT, parent);
				}
				// Built detached so it can go either under parent or under the not wrapper below.
				final Element defOpElement = buildOperatorElement(criterion.getOperator());
				final Element defPropElement = buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute.Property,
						defOpElement);
				buildChildNSElement(defPropElement, propnamespace, propname);
				final Element literalElement = buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute.Literal,
						defOpElement);
				wildcard = SearchPropertyFactory.lookupWildcard(op);
				// The looked-up wildcard goes on both sides of the value; e.g. a wildcard of % and
				// value abc give %abc%.
				value = String.format("%s%s%s", wildcard, value, wildcard);
				// CDATA keeps characters in the value from being read as markup.
				literalElement.appendChild(_doc.createCDATASection(value));
				if (singleValueChild == null)
				{
					parent.appendChild(defOpElement);
				}
				else
				{
					singleValueChild.appendChild(defOpElement);
				}
				break;

			case CONTAINS:
				singleValueChild = buildOperatorElement(SearchCriterion.Operator.CONTAINS, parent);
				String searchValue = criterion.getValue().trim();

				// name searches use the filename-contains scope with surrounding wildcards
				if (SearchCriterion.Attribute.Name.getName().equals(propname))
				{
					singleValueChild.setAttribute("scope", "filename-contains");
					// e.g. " my_file " trims to my_file, becomes my file, then *my file*.
					searchValue = searchValue.replace("_", " ").trim();
					searchValue = "*" + searchValue + "*";
				}
				// contains carries its text directly, with no prop or literal child.
				singleValueChild.appendChild(_doc.createCDATASection(searchValue));
				break;
			// Falls through so IS_COLLECTION below builds the is-collection element inside the not
			// wrapper.
			case IS_NOT_COLLECTION:
				singleValueChild = buildOperatorElement(SearchCriterion.Operator.NOT, parent);
			case IS_COLLECTION:
				// is-collection has no property or value; only where it is attached differs.
				if (singleValueChild == null)
				{
					buildOperatorElement(SearchCriterion.Operator.IS_COLLECTION, parent);
				}
				else
				{
					buildOperatorElement(SearchCriterion.Operator.IS_COLLECTION, singleValueChild);
				}
				break;
			case COMMENTS_CONTAINS:
				singleValueChild = buildOperatorElement(operator, parent);
				// comment-contains carries the backslash-escaped value directly as CDATA.
				singleValueChild.appendChild(_doc.createCDATASection(escapeDaslLiteral(criterion.getValue())));
				break;
			case IS_NOT_DEFINED:
				singleValueChild = buildOperatorElement(SearchCriterion.Operator.NOT, parent);
			case IS_DEFINED:
				// is-defined names the property only, with no literal.
				final Element opElement = buildOperatorElement(criterion.getOperator());
				final Element propElement = buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute.Property,
						opElement);
				buildChildNSElement(propElement, propnamespace, propname);

				if (singleValueChild == null)
				{
					parent.appendChild(opElement);
				}
				else
				{
					singleValueChild.appendChild(opElement);
				}
				break;
		}
	}

	private void getOrderByClause(Element parent)
	{
		if (_query._orderMap.isEmpty())
		{
			return;
		}

		final Element orderbyElement = buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute.Order, parent);
		// Writes one order element per map entry in the map's iteration order; each names its
		// property and is ascending unless the value is DESCENDING.
		for (Map.Entry<SearchCriterion.Attribute, SortOrder> entry : _query._orderMap.entrySet())
		{
			final Element orderElement = buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute.OrderElement,
					orderbyElement);
			if (isCaseInsensitive(entry.getKey()))
			{
				orderElement.setAttribute(CASE_SENSITIVITY, CASE_INSENSITIVE);
			}
			final Element propElement = buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute.Property,
					orderElement);
			buildChildNSElement(propElement, entry.getKey().getNamespace(), entry.getKey().getName());
			if (SortOrder.DESCENDING == entry.getValue())
			{
				buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute.OrderDescending, orderElement);
			}
			else
			{
				buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute.OrderAscending, orderElement);
			}
		}
	}

	/**
	 * Returns true for exactly five attributes: Creator, FullPath, LastModifiedBy, Name and Owner.
	 */
	private boolean isCaseInsensitive(SearchCriterion.Attribute attribute)
	{
		switch (attribute)
		{
			case Creator:
			case FullPath:
			case LastModifiedBy:
			case Name:
			case Owner:
				return true;
			default:
				return false;
		}
	}

	/**
	 * The limit element is always added. With an invalid range it holds nresults 1000, or stays
	 * empty when the limit is ignored. With a valid range it holds an X:range with the start and
	 * end positions.
	 */
	private void buildLimitElement(Element parent)
	{
		final Element limit = buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute.Limit, parent);
		if (!_query._range.isValid())
		{
			if (!_query.getIgnoreLimit())
			{
				buildMaxResultsElement(limit);
			}
			return;
		}
		final Element range = buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute.Range, limit);
		buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute.RangeBegin, String.valueOf(_query._range.startPos),
				range);
		buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute.RangeEnd, String.valueOf(_query._range.endPos),
				range);
	}

	private void buildMaxResultsElement(Element parent)
	{
		buildWebDAVAttributeElement(SearchCriterion.WebDAVAttribute.NResults, MAX_RESULTS, parent);
	}

	/**
	 * Returns null for an empty name, and callers such as buildChildNSElement skip that null.
	 * Otherwise the prefix and local name are joined, adding a colon if the prefix lacks one: D:
	 * with prop gives D:prop, and S with linked gives S:linked. A non-empty value is cleansed for
	 * XML and added as text.
	 */
	private final Element buildElement(String namespace, String name, String value)
	{
		if (StringUtil.isEmpty(name))
		{
			return null;
		}

		final String elementName = namespace.endsWith(":") ? String.format("%s%s", namespace, name) : String.format(
				"%s:%s", namespace, name);
		final Element element = _doc.createElementNS(namespace, elementName);

		if (StringUtil.notEmpty(value))
		{
			element.appendChild(_doc.createTextNode(XmlUtil.cleanseStringForXml(value)));
		}

		return element;
	}

	/**
	 * A null child or parent means nothing is appended, and the null child is still returned.
	 */
	private final Element buildChildNSElement(Element parent, String namespace, String name)
	{
		final Element child = buildElement(namespace, name, null);
		if (child != null && parent != null)
		{
			parent.appendChild(child);
		}

		return child;
	}

	/**
	 * Doubles each backslash, e.g. a\b becomes a\\b; null or empty text is returned unchanged.
	 */
	private String escapeDaslLiteral(String text)
	{
		if (StringUtil.isEmpty(text))
		{
			return text;
		}

		char[] chars = text.toCharArray();

		StringBuilder ret = new StringBuilder();

		for (char c : chars)
		{
			if (c == '\\')
			{
				ret.append('\\');
			}

			ret.append(c);
		}

		return ret.toString();
	}
}
