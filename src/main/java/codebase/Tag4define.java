/*
 * Holds one tag's name, expression, filter and unique and descending flags. Construction rejects a
 * null or empty name or expression with Error4usage; the filter may be null, and the two short
 * flags are stored without any check.
 */
package codebase;

/**
 * Definition of one tag for index creation, checked when it is built.
 */
final class Tag4define
{
   private String name;
   private String expression;
   private String filter;
   private short unique;
   private short descending;

   Tag4define(String tagName,
              String tagExpression,
              String tagFilter,
              short tagUnique,
              short tagDescending)
      throws Error4usage
   {
      if ((tagName == null) || (tagName.length() == 0))
         throw new Error4usage("tagName is empty");
      if ((tagExpression == null) || (tagExpression.length() == 0))
         throw new Error4usage("tagExpression is empty");
      name = tagName;
      expression = tagExpression;
      // Null is accepted here; the example and the tests both pass null for the filter.
      filter = tagFilter;
      unique = tagUnique;
      descending = tagDescending;
   }

   synchronized String getName()
   {
      return name;
   }

   synchronized String getExpression()
   {
      return expression;
   }

   synchronized String getFilter()
   {
      return filter;
   }

   synchronized short getUnique()
   {
      return unique;
   }

   synchronized short getDescending()
   {
      return descending;
   }
}
