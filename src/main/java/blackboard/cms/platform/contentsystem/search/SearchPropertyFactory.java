package blackboard.cms.platform.contentsystem.search;

import blackboard.util.StringUtil;

import java.util.EnumSet;
import java.util.Set;

/**
 * Lookups the DASL generator needs per operator, and the wildcard form of path values.
 */
public final class SearchPropertyFactory
{
  /** The DASL like wildcard: any run of characters. */
  public static final String WILDCARD = "%"; //$NON-NLS-1$

  /** Operators that the generator wraps in D:not. */
  private static final Set<SearchCriterion.Operator> NEGATED = EnumSet.of(SearchCriterion.Operator.IS_NOT_EQUAL,
                                                                          SearchCriterion.Operator.IS_NOT_LIKE,
                                                                          SearchCriterion.Operator.IS_NOT_LIKE_WILDCARD,
                                                                          SearchCriterion.Operator.IS_NOT_COLLECTION,
                                                                          SearchCriterion.Operator.IS_NOT_DEFINED);

  /** Operators whose literal is surrounded by the wildcard. */
  private static final Set<SearchCriterion.Operator> WILDCARDED = EnumSet.of(SearchCriterion.Operator.LIKE_WILDCARD,
                                                                             SearchCriterion.Operator.IS_NOT_LIKE_WILDCARD);

  private SearchPropertyFactory()
  {
  }

  /**
   * @param operator the operator's constant name, e.g. "IS_NOT_LIKE"
   * @return true when the operator is a negated form
   */
  public static boolean lookupNot(String operator)
  {
    SearchCriterion.Operator op = find(operator);
    return op != null && NEGATED.contains(op);
  }

  /**
   * @param operator the operator's constant name, e.g. "LIKE_WILDCARD"
   * @return the wildcard to put before and after the literal, or "" for none
   */
  public static String lookupWildcard(String operator)
  {
    SearchCriterion.Operator op = find(operator);
    return op != null && WILDCARDED.contains(op) ? WILDCARD : ""; //$NON-NLS-1$
  }

  /**
   * Turns a path into a like pattern. With 0 the value is matched as is; with 1 anything may follow
   * it ("/courses/c1" gives "/courses/c1%", which matches the folder and everything below it); with
   * 2 anything may also come before it.
   *
   * @param value the path or text
   * @param wildcards 0, 1 (trailing) or 2 (leading and trailing)
   * @return the pattern
   */
  public static String formatWildcard(String value, int wildcards)
  {
    String val = StringUtil.isEmpty(value) ? "" : value; //$NON-NLS-1$
    switch (wildcards)
    {
      case 0:
        return val;
      case 1:
        return val + WILDCARD;
      default:
        return WILDCARD + val + WILDCARD;
    }
  }

  private static SearchCriterion.Operator find(String operator)
  {
    if (StringUtil.isEmpty(operator))
    {
      return null;
    }
    try
    {
      return SearchCriterion.Operator.valueOf(operator);
    }
    catch (IllegalArgumentException e)
    {
      return null;
    }
  }
}
