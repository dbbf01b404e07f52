/*
 * Turns a parsed SQL-style query into the filter attributes and query text that a remote
 * accounting service expects. getAttr asks resolveQueryAttr first and falls back to the base class
 * when the answer is empty. resolveQueryAttr dispatches on the attribute name to one of a family
 * of recursive static helpers that walk the criteria tree. Single-valued filters such as dates,
 * balances, names and reference numbers come from the first matching comparison found depth-first,
 * left to right; their match types come from the same comparison's operator and % wildcards.
 * Select, where and order-by text is checked against column metadata items (select name,
 * whereclause and orderby flags, country code) and the builders throw on disallowed columns.
 */
package TalraVik;

import java.util.List;
import java.util.Vector;

import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBUtils;

/**
 * Resolves its own attribute names here first; any other name, and any of its names that resolves
 * to an empty string, is answered by AttributeSource.
 */
public class QuickBooksQueryBuilder extends AttributeSource
{
	/**
	 * Appends the twenty-three attribute names held in the static fields at the bottom of the
	 * class to the list that the base class returns, in a fixed order, and returns that same list.
	 */
	@Override
	public List<String> listAttrs()
	{
		List<String> attrs = super.listAttrs();
	
		attrs.add(QuickBooksQueryBuilder.startModifiedDate);
		attrs.add(QuickBooksQueryBuilder.endModifiedDate);
		attrs.add(QuickBooksQueryBuilder.startTxnDate);
		attrs.add(QuickBooksQueryBuilder.endTxnDate);
		attrs.add(QuickBooksQueryBuilder.nameMatchType);
		attrs.add(QuickBooksQueryBuilder.name);
		attrs.add(QuickBooksQueryBuilder.entity);
		attrs.add(QuickBooksQueryBuilder.item);
		attrs.add(QuickBooksQueryBuilder.account);
		attrs.add(QuickBooksQueryBuilder.classFilter);
		attrs.add(QuickBooksQueryBuilder.referenceNumberMatchType);
		attrs.add(QuickBooksQueryBuilder.referenceNumber);
		attrs.add(QuickBooksQueryBuilder.totalBalance);
		attrs.add(QuickBooksQueryBuilder.maxBalance);
		attrs.add(QuickBooksQueryBuilder.minBalance);
		attrs.add(QuickBooksQueryBuilder.accountMatchType);
		attrs.add(QuickBooksQueryBuilder.entityMatchType);
		attrs.add(QuickBooksQueryBuilder.itemMatchType);
		attrs.add(QuickBooksQueryBuilder.classMatchType);
		attrs.add(QuickBooksQueryBuilder.validateQuery);
		attrs.add(QuickBooksQueryBuilder.orderBy);
		attrs.add(QuickBooksQueryBuilder.where);
		attrs.add(QuickBooksQueryBuilder.select);
	
		return attrs;
	}

	/**
	 * When the query-derived value is null or empty, the value comes from the base class instead,
	 * so an attribute with no matching criterion still gets whatever the base holds under that
	 * name.
	 */
	@Override
	public String getAttr(String attrName, QueryContext context) throws RSBException
	{
		String value = resolveQueryAttr(attrName, context);
		if (value == null || value.length() <= 0)
		{
			value = super.getAttr(attrName, context);
		}

		return value;
	}

	/**
	 * Compares the requested name case-insensitively against each static attribute name in turn.
	 * Each branch builds into its own fresh StringBuilder, so values never carry over from one
	 * attribute to another. Names that match no branch, and the validation attribute, leave the
	 * result as the empty string. Most filter branches read only the WHERE criteria; only the two
	 * modified-date branches fall back to the query's filter criteria.
	 */
	private String resolveQueryAttr(String attrName, QueryContext context) throws RSBException
	{
		// The empty string stands for "no value", and getAttr treats it the same as null.
		String result = "";

		// Get table name; some criteria are ignored for Templates queries
		String tableName;
		try
		{
			// The table name is looked up before the attribute name is examined, so a failure here
			// fails every attribute, select and order by included. Any exception is rewrapped as
			// an RSBException with code 500 and the stack trace as its message.
			tableName = context.getTable(true).getAttr("tablename");
		}
		catch (Exception e)
		{
			throw new RSBException("500", CommonUtils.getStackTrace(e));
		}

		// Under an OR no single comparison narrows the rows, so no filter goes to the service: the
		// engine filters on the client.
		if (context.query != null && CompoundCriteria.hasOr(context.query.where) &&
			!attrName.equalsIgnoreCase(QuickBooksQueryBuilder.select) && !attrName.equalsIgnoreCase(QuickBooksQueryBuilder.orderBy))
		{
			// Every attribute except select and order by is empty here, including where and
			// validation, so getAttr hands each of them to the base class instead.
			return result;
		}

		// Both > and >= on timemodified produce the same start value, so whether the bound is
		// inclusive is not passed on. Templates tables never get a modified-date filter.
		if(attrName.equalsIgnoreCase(QuickBooksQueryBuilder.startModifiedDate))
		{
			StringBuilder startModifiedDate = new StringBuilder();

			if(!tableName.equals("Templates"))
			{
				// WHERE criteria take priority. The filter criteria are read only when the query
				// has no WHERE criteria at all, not when the WHERE criteria simply lack a
				// timemodified comparison.
				if (context.query != null && context.query.getWhere() != null &&
					context.query.getWhere().criteria != null)
				{
					QuickBooksQueryBuilder.appendModifiedStart(context.query.getWhere().criteria, startModifiedDate, context.params);
				}
				else if (context.query != null && context.query.getFilter() != null &&
						 context.query.getFilter().criteria != null)
				{
					QuickBooksQueryBuilder.appendModifiedStart(context.query.getFilter().criteria, startModifiedDate, context.params);
				}
			}
			result = startModifiedDate.toString();
		}
		else if (attrName.equalsIgnoreCase(QuickBooksQueryBuilder.endModifiedDate))
		{
			// Mirrors the start branch with < and <=, including the Templates exclusion and the
			// fallback to the filter criteria.
			StringBuilder endModifiedDate = new StringBuilder();

			if(!tableName.equals("Templates"))
			{
				if (context.query != null && context.query.getWhere() != null &&
					context.query.getWhere().criteria != null)
				{
					QuickBooksQueryBuilder.appendModifiedEnd(context.query.getWhere().criteria, endModifiedDate, context.params);
				}
				else if(context.query != null && context.query.getFilter() != null &&
						context.query.getFilter().criteria != null)
				{
					QuickBooksQueryBuilder.appendModifiedEnd(context.query.getFilter().criteria, endModifiedDate, context.params);
				}
			}
			result = endModifiedDate.toString();
		}
		else if (attrName.equalsIgnoreCase(QuickBooksQueryBuilder.startTxnDate))
		{
			// Transaction dates read only the WHERE criteria and apply to Templates tables as
			// well. Either a "date" or a "txndate" column feeds this value.
			StringBuilder startTxnDate = new StringBuilder();

			if (context.query != null && context.query.getWhere() != null &&
				context.query.getWhere().criteria != null)
			{
				QuickBooksQueryBuilder.appendTxnDateStart(context.query.getWhere().criteria, startTxnDate, context.params);
			}
			result = startTxnDate.toString();
		}
		else if (attrName.equalsIgnoreCase(QuickBooksQueryBuilder.endTxnDate))
		{
			StringBuilder endTxnDate = new StringBuilder();

			if (context.query != null && context.query.getWhere() != null &&
				context.query.getWhere().criteria != null)
			{
				QuickBooksQueryBuilder.appendTxnDateEnd(context.query.getWhere().criteria, endTxnDate, context.params);
			}
			result = endTxnDate.toString();
		}
		else if (attrName.equalsIgnoreCase(QuickBooksQueryBuilder.nameMatchType))
		{
			// Skipped for Templates in the same way as the name value, so the two stay empty
			// together. A name-column comparison using an operator other than = or LIKE makes the
			// helper throw.
			StringBuilder nameMatchType = new StringBuilder();
	
			if(!tableName.equals("Templates"))
			{
				if (context.query != null && context.query.getWhere() != null &&
					context.query.getWhere().criteria != null)
				{
					QuickBooksQueryBuilder.appendNameMatchType(context.query.getWhere().criteria, nameMatchType, context.params);
				}
			}
			result = nameMatchType.toString();
		}
		else if (attrName.equalsIgnoreCase(QuickBooksQueryBuilder.referenceNumberMatchType))
		{
			// The reference-number match type has no Templates exclusion, unlike the name match
			// type.
			StringBuilder referenceNumberMatchType = new StringBuilder();

			if (context.query != null && context.query.getWhere() != null &&
				context.query.getWhere().criteria != null)
			{
				QuickBooksQueryBuilder.appendRefNumberMatchType(context.query.getWhere().criteria, referenceNumberMatchType, context.params);
			}
			result = referenceNumberMatchType.toString();
		}
		else if (attrName.equalsIgnoreCase(QuickBooksQueryBuilder.totalBalance))
		{
			// Only an exact "balance =" comparison fills the total. Range comparisons feed the min
			// and max attributes below instead.
			StringBuilder totalBalance = new StringBuilder();

			if (context.query != null && context.query.getWhere() != null &&
				context.query.getWhere().criteria != null)
			{
				QuickBooksQueryBuilder.appendBalanceEquals(context.query.getWhere().criteria, totalBalance, context.params);
			}
			result = totalBalance.toString();
		}
		else if (attrName.equalsIgnoreCase(QuickBooksQueryBuilder.maxBalance))
		{
			// Filled from the first balance < or <= comparison; for example, balance <= 500 gives
			// "500".
			StringBuilder maxBalance = new StringBuilder();

			if (context.query != null && context.query.getWhere() != null &&
				context.query.getWhere().criteria != null)
			{
				QuickBooksQueryBuilder.appendMaxBalance(context.query.getWhere().criteria, maxBalance, context.params);
			}
			result = maxBalance.toString();
		}
		else if (attrName.equalsIgnoreCase(QuickBooksQueryBuilder.minBalance))
		{
			// Filled from the first balance > or >= comparison; for example, balance > 100 gives
			// "100".
			StringBuilder minBalance = new StringBuilder();

			if (context.query != null && context.query.getWhere() != null &&
				context.query.getWhere().criteria != null)
			{
				QuickBooksQueryBuilder.appendMinBalance(context.query.getWhere().criteria, minBalance, context.params);
			}
			result = minBalance.toString();
		}
		else if (attrName.equalsIgnoreCase(QuickBooksQueryBuilder.name))
		{
			// Comparisons on name, fullname and parentname all compete for this one value, and the
			// first one reached in the tree wins.
			StringBuilder name = new StringBuilder();
			StringBuilder parentName = new StringBuilder();

			if(!tableName.equals("Templates"))
			{
				if (context.query != null && context.query.getWhere() != null &&
					context.query.getWhere().criteria != null)
				{
					QuickBooksQueryBuilder.appendNameFilter(context.query.getWhere().criteria, name, context.params);
				}
			}
			result = name.toString();
		}
		else if (attrName.equalsIgnoreCase(QuickBooksQueryBuilder.entity))
		{
			// Entity, item, account and class each pair a value attribute here with a match-type
			// attribute further down. Both helpers accept the same columns and operators and walk
			// in the same order, so they settle on the same comparison unless that comparison's
			// value strips down to empty.
			StringBuilder entity = new StringBuilder();

			if (context.query != null && context.query.getWhere() != null &&
				context.query.getWhere().criteria != null)
			{
				QuickBooksQueryBuilder.appendEntityFilter(context.query.getWhere().criteria, entity, context.params);
			}
			result = entity.toString();
		}
		else if (attrName.equalsIgnoreCase(QuickBooksQueryBuilder.item))
		{
			// The item value comes from itemname or itemid compared with = or LIKE.
			StringBuilder item = new StringBuilder();

			if (context.query != null && context.query.getWhere() != null &&
				context.query.getWhere().criteria != null)
			{
				QuickBooksQueryBuilder.appendItemFilter(context.query.getWhere().criteria, item, context.params);
			}
			result = item.toString();
		}
		else if (attrName.equalsIgnoreCase(QuickBooksQueryBuilder.account))
		{
			// The account value comes from accountname or accountid compared with = or LIKE.
			StringBuilder account = new StringBuilder();

			if (context.query != null && context.query.getWhere() != null &&
				context.query.getWhere().criteria != null)
			{
				QuickBooksQueryBuilder.appendAccountFilter(context.query.getWhere().criteria, account, context.params);
			}
			result = account.toString();
		}
		else if (attrName.equalsIgnoreCase(QuickBooksQueryBuilder.classFilter))
		{
			// The class value comes from classname or classid compared with = or LIKE.
			StringBuilder classAttr = new StringBuilder();
	
			if (context.query != null && context.query.getWhere() != null &&
				context.query.getWhere().criteria != null)
			{
				QuickBooksQueryBuilder.appendClassFilter(context.query.getWhere().criteria, classAttr, context.params);
			}
			result = classAttr.toString();
		}
	
		else if (attrName.equalsIgnoreCase(QuickBooksQueryBuilder.referenceNumber))
		{
			// The reference-number value comes from referencenumber or refnumber, with one %
			// removed from each end.
			StringBuilder referenceNumber = new StringBuilder();
	
			if (context.query != null && context.query.getWhere() != null &&
				context.query.getWhere().criteria != null)
			{
				QuickBooksQueryBuilder.appendRefNumberFilter(context.query.getWhere().criteria, referenceNumber, context.params);
			}
			result = referenceNumber.toString();
		}
		else if (attrName.equalsIgnoreCase(QuickBooksQueryBuilder.accountMatchType))
		{
			// Yields Name, NameWithChildren, ID or IDWithChildren, depending on which account
			// column and operator the first match uses.
			StringBuilder accountMatchType = new StringBuilder();	
			
			if (context.query != null && context.query.getWhere() != null &&
				context.query.getWhere().criteria != null)
			{
				QuickBooksQueryBuilder.appendAccountMatchType(context.query.getWhere().criteria, accountMatchType, context.params);
			}
			result = accountMatchType.toString();
		}
		else if (attrName.equalsIgnoreCase(QuickBooksQueryBuilder.entityMatchType))
		{
			// Same choice of Name or ID, with or without children, for the entity and entityid
			// columns.
			StringBuilder entityMatchType = new StringBuilder();
	
			if (context.query != null && context.query.getWhere() != null &&
				context.query.getWhere().criteria != null)
			{
				QuickBooksQueryBuilder.appendEntityMatchType(context.query.getWhere().criteria, entityMatchType, context.params);
			}
			result = entityMatchType.toString();
		}
		else if (attrName.equalsIgnoreCase(QuickBooksQueryBuilder.itemMatchType))
		{
			// Same choice of Name or ID, with or without children, for the itemname and itemid
			// columns.
			StringBuilder itemMatchType = new StringBuilder();
	
			if (context.query != null && context.query.getWhere() != null &&
				context.query.getWhere().criteria != null)
			{
				QuickBooksQueryBuilder.appendItemMatchType(context.query.getWhere().criteria, itemMatchType, context.params);
			}
			result = itemMatchType.toString();
		}
		else if (attrName.equalsIgnoreCase(QuickBooksQueryBuilder.classMatchType))
		{
			// Same choice of Name or ID, with or without children, for the classname and classid
			// columns.
			StringBuilder classMatchType = new StringBuilder();
	
			if (context.query != null && context.query.getWhere() != null &&
				context.query.getWhere().criteria != null)
			{
				QuickBooksQueryBuilder.appendClassMatchType(context.query.getWhere().criteria, classMatchType, context.params);
			}
			result = classMatchType.toString();
		}
		else if (attrName.equalsIgnoreCase(QuickBooksQueryBuilder.validateQuery))
		{
			// Validation writes no text. It only throws when a WHERE column falls outside the
			// allowed list; otherwise the result stays empty and getAttr returns the base value.
			if (context.query != null && context.query.getWhere() != null &&
				context.query.getWhere().criteria != null)
			{
				QuickBooksQueryBuilder.validateCriteriaColumns(context.query.getWhere().criteria, context.params);
			}
		}
		
		else if (attrName.equalsIgnoreCase(QuickBooksQueryBuilder.orderBy))
		{
			// Get the country code
			String country = context.settings.get("countrycode");
			// A missing or empty countrycode setting is treated as "US", which turns on the
			// US-edition checks in appendOrderBy, appendWhere and appendSelectColumns.
			if(CommonUtils.isEmpty(country))
			{
				country = "US";
			}
		
			StringBuilder sb = new StringBuilder();
			// With no ORDER BY items the attribute stays empty.
			if (context.query.ordering.orderBy != null)
			{
				appendOrderBy(sb, context.query.ordering.orderBy, context.items, country);
			}
			result = sb.toString();
		}
		else if (attrName.equalsIgnoreCase(QuickBooksQueryBuilder.where))
		{
			// Get the country code
			String country = context.settings.get("countrycode");
			// Same US default as the order-by branch.
			if(CommonUtils.isEmpty(country))
			{
				country = "US";
			}

			List<RSBItem> items = context.items;
			StringBuilder sb = new StringBuilder();
			// The WHERE mappings are passed along so that aliased column names can be renamed to
			// their targets before the metadata lookup.
			if (context.query.getWhere().criteria != null)
			{
				QuickBooksQueryBuilder.appendWhere(context.query.getWhere().criteria, sb, context.params, items,
					context.query.getWhere().mappings, country);
			}
			result = sb.toString();
		}
		else if (attrName.equalsIgnoreCase(QuickBooksQueryBuilder.select))
		{
			// Get the country code
			String country = context.settings.get("countrycode");
			// Same US default as the order-by branch.
			if(CommonUtils.isEmpty(country))
			{
				country = "US";
			}
			List<RSBItem> items = context.items;
			StringBuilder sb = new StringBuilder();
			// The column list comes from the base SelectColumns attribute, not from the parsed
			// query. When that attribute is empty, the select attribute is empty too.
			String select = super.getAttr("SelectColumns", context);
			if (select.length() > 0)
			{
				appendSelectColumns(sb, CommonUtils.split(select, ","), items, country);
			}
			result = sb.toString();
		}

		return result;
	}
	
	// Appends the value of the first timemodified > or >= comparison found in the criteria tree.
	private static void appendModifiedStart(Criteria criteria, StringBuilder value, List<ParamValue> params)
	{
		// This guard stops the search. Once an earlier leaf has written a value, later calls
		// return at once, so only the first match in depth-first, left-to-right order counts. A
		// match whose value text is empty leaves the builder empty, and the search goes on.
		if (value.length() == 0)
		{
			if (criteria instanceof CompoundCriteria)
			{
				CompoundCriteria compound = (CompoundCriteria)criteria;
				QuickBooksQueryBuilder.appendModifiedStart(compound.left, value, params);
				QuickBooksQueryBuilder.appendModifiedStart(compound.right, value, params);
			}
			else
			{
				// Every non-compound node is cast to ComparisonCriteria, so the tree is expected
				// to hold only compound nodes and comparisons.
				ComparisonCriteria comparison = (ComparisonCriteria)criteria;
				if (StringUtil.equalsIgnoreCase(comparison.column.value, "timemodified") &&
					(comparison.operator.equals(">") || comparison.operator.equals(">=")))
				{
					ColumnRef val = comparison.value; // The literal value.
					if (comparison.value.isParam() && params != null)
					{
						ParamValue param = ParamLookup.find(params, comparison.value.value);
						if (param != null)
						{
							if (param.value != null)
							{
								// A parameter placeholder is replaced by the bound value converted
								// to a string. When no parameter of that name exists, or its value
								// is null, the placeholder text itself is appended.
								val = new ColumnRef(param.value + "", ValueType.Str);
							}
						}
					}

					value.append(val.value);
				}
			}
		}
	}

	/**
	 * Runs the same first-match search as appendModifiedStart, for < and <=. Here the
	 * empty-builder guard sits inside each branch instead of around the whole body, with the same
	 * effect.
	 */
	private static void appendModifiedEnd(Criteria criteria, StringBuilder value, List<ParamValue> params)
	{
		if (criteria instanceof CompoundCriteria)
		{
			// Stop descending into compound criteria once a value has been found.
			if (value.length() == 0)
			{
				CompoundCriteria compound = (CompoundCriteria)criteria;
				QuickBooksQueryBuilder.appendModifiedEnd(compound.left, value, params);
				QuickBooksQueryBuilder.appendModifiedEnd(compound.right, value, params);
			}
		}
		else
		{
			ComparisonCriteria comparison = (ComparisonCriteria)criteria;
			// The length check comes first, so after a value is found no later leaf can append a
			// second one.
			if (value.length() == 0 && StringUtil.equalsIgnoreCase(comparison.column.value, "timemodified") &&
				(comparison.operator.equals("<") || comparison.operator.equals("<=")))
			{
				ColumnRef val = comparison.value; // The literal value.
				if (comparison.value.isParam() && params != null)
				{
					ParamValue param = ParamLookup.find(params, comparison.value.value);
					if (param != null)
					{
						if (param.value != null)
						{
							val = new ColumnRef(param.value + "", ValueType.Str);
						}
					}
				}

				value.append(val.value);
			}
		}
	}

	private static void appendTxnDateStart(Criteria criteria, StringBuilder value, List<ParamValue> params)
	{
		if (value.length() == 0)
		{
			if (criteria instanceof CompoundCriteria)
			{
				CompoundCriteria compound = (CompoundCriteria)criteria;
				QuickBooksQueryBuilder.appendTxnDateStart(compound.left, value, params);
				QuickBooksQueryBuilder.appendTxnDateStart(compound.right, value, params);
			}
			else
			{
				ComparisonCriteria comparison = (ComparisonCriteria)criteria;
				// The column names are compared case-insensitively, but the operators are compared
				// exactly, as in every helper here.
				if ((StringUtil.equalsIgnoreCase(comparison.column.value, "date") || StringUtil.equalsIgnoreCase(comparison.column.value, "txndate")) &&
					(comparison.operator.equals(">") || comparison.operator.equals(">=")))
				{
					ColumnRef val = comparison.value; // The literal value.
					if (comparison.value.isParam() && params != null)
					{
						ParamValue param = ParamLookup.find(params, comparison.value.value);
						if (param != null)
						{
							if (param.value != null)
							{
								val = new ColumnRef(param.value + "", ValueType.Str);
							}
						}
					}

					value.append(val.value);
				}
			}
		}
	}

	/**
	 * Finds the upper transaction-date bound from the first "date" or "txndate" comparison that
	 * uses < or <=, with the same parameter substitution as the start bound.
	 */
	private static void appendTxnDateEnd(Criteria criteria, StringBuilder value, List<ParamValue> params)
	{
		if (value.length() == 0)
		{
			if (criteria instanceof CompoundCriteria)
			{
				CompoundCriteria compound = (CompoundCriteria)criteria;
				QuickBooksQueryBuilder.appendTxnDateEnd(compound.left, value, params);
				QuickBooksQueryBuilder.appendTxnDateEnd(compound.right, value, params);
			}
			else
			{
				ComparisonCriteria comparison = (ComparisonCriteria)criteria;
				// Both < and <= produce the same end value, so whether the bound is inclusive is
				// not passed on.
				if ((StringUtil.equalsIgnoreCase(comparison.column.value, "date") || StringUtil.equalsIgnoreCase(comparison.column.value, "txndate")) &&
					(comparison.operator.equals("<") || comparison.operator.equals("<=")))
				{
					ColumnRef val = comparison.value; // The literal value.
					if (comparison.value.isParam() && params != null)
					{
						ParamValue param = ParamLookup.find(params, comparison.value.value);
						if (param != null)
						{
							if (param.value != null)
							{
								val = new ColumnRef(param.value + "", ValueType.Str);
							}
						}
					}

					value.append(val.value);
				}
			}
		}
	}

	/**
	 * Works out how the name value should be matched. The first name-column comparison reached
	 * decides the result, and if that comparison uses any operator other than = or LIKE, the
	 * method throws instead. Comparisons reached after a match type is found are not checked.
	 */
	private static void appendNameMatchType(Criteria criteria, StringBuilder value, List<ParamValue> params) throws RSBException
	{
		if (value.length() == 0)
		{
			if (criteria instanceof CompoundCriteria)
			{
				CompoundCriteria compound = (CompoundCriteria)criteria;
				QuickBooksQueryBuilder.appendNameMatchType(compound.left, value, params);
				QuickBooksQueryBuilder.appendNameMatchType(compound.right, value, params);
			}
			else
			{
				ComparisonCriteria comparison = (ComparisonCriteria)criteria;
				if ((StringUtil.equalsIgnoreCase(comparison.column.value, "name") ||
					StringUtil.equalsIgnoreCase(comparison.column.value, "fullname") ||
					StringUtil.equalsIgnoreCase(comparison.column.value, "parentname")))
				{
					// For example, "name < 'x'" throws here, while "name LIKE 'x%'" goes on to
					// pick a mode.
					if(comparison.operator.equals("=") || StringUtil.equalsIgnoreCase(comparison.operator, "LIKE"))
					{
						ColumnRef val = comparison.value; // The literal value.
						if (comparison.value.isParam() && params != null)
						{
							ParamValue p = ParamLookup.find(params, comparison.value.value);
							if (p != null)
							{
								if (p.value != null)
								{
									val = new ColumnRef(p.value + "", ValueType.Str);
								}
							}
						}

						String value2 = val.value;
						// A parentname comparison always yields STARTSWITH, whatever its operator
						// or wildcards, so that the value with its added colon matches child
						// names.
						if (StringUtil.equalsIgnoreCase(comparison.column.value, "parentname"))
						{
							value.append("STARTSWITH");
						}
						else
						{
							// With =, any % characters count as literal text, so "name = 'a%'"
							// gives EXACT. With LIKE, the wildcards pick the mode: '%a%' gives
							// CONTAINS, '%a' gives ENDSWITH, 'a%' gives STARTSWITH and 'a' gives
							// EXACT. A lone '%' both starts and ends with %, so it gives CONTAINS.
							if(comparison.operator.equals("="))
							{
								value.append("EXACT");
							}
							else
							{
								// Determine which set of Query filters to apply
								if(value2.startsWith("%") && value2.endsWith("%"))
								{
									value.append("CONTAINS");
								}
								else if(value2.startsWith("%"))
								{
									value.append("ENDSWITH");
								}
								else if(value2.endsWith("%"))
								{
									value.append("STARTSWITH");
								}
								else
								{
									value.append("EXACT");
								}
							}

						}
					}
					else
					{
						// Only = and LIKE are supported.
						throw new RSBException("QBQueryValidation", comparison.operator + " is not supported for the Name column. Only = and LIKE may be used.");
					}
				}
			}
		}
	}

	/**
	 * Applies the same rules as appendNameMatchType to the referencenumber and refnumber columns,
	 * with no parent-name case. Any other operator on those columns throws when it is the first
	 * reference-number comparison reached.
	 */
	private static void appendRefNumberMatchType(Criteria criteria, StringBuilder value, List<ParamValue> params) throws RSBException
	{
		if (value.length() == 0)
		{
			if (criteria instanceof CompoundCriteria)
			{
				CompoundCriteria compound = (CompoundCriteria)criteria;
				QuickBooksQueryBuilder.appendRefNumberMatchType(compound.left, value, params);
				QuickBooksQueryBuilder.appendRefNumberMatchType(compound.right, value, params);
			}
			else
			{
				ComparisonCriteria comparison = (ComparisonCriteria)criteria;
				if (StringUtil.equalsIgnoreCase(comparison.column.value, "referencenumber") || StringUtil.equalsIgnoreCase(comparison.column.value, "refnumber"))
				{
					if (comparison.operator.equals("=") || StringUtil.equalsIgnoreCase(comparison.operator, "LIKE"))
					{
						ColumnRef val = comparison.value; // The literal value.
						if (comparison.value.isParam() && params != null)
						{
							ParamValue p = ParamLookup.find(params, comparison.value.value);
							if (p != null)
							{
								if (p.value != null)
								{
									val = new ColumnRef(p.value + "", ValueType.Str);
								}
							}
						}

						String value2 = val.value;
						// With =, wildcards are literal and the mode is EXACT; with LIKE, the
						// position of the % chooses among CONTAINS, ENDSWITH, STARTSWITH and
						// EXACT.
						if (comparison.operator.equals("="))
						{
							value.append("EXACT");
						}
						else
						{
							// Determine which set of Query filters to apply
							if (value2.startsWith("%") && value2.endsWith("%"))
							{
								value.append("CONTAINS");
							}
							else if (value2.startsWith("%"))
							{
								value.append("ENDSWITH");
							}
							else if (value2.endsWith("%"))
							{
								value.append("STARTSWITH");
							}
							else
							{
								value.append("EXACT");
							}
						}
					}
					else
					{
						// Only = and LIKE are supported.
						throw new RSBException("QBQueryValidation", comparison.operator + " is not supported for the ReferenceNumber column. Only = and LIKE may be used.");
					}	
				}
			}
		}
	}

	/**
	 * Only a balance comparison with = counts; <, >, and != on balance are ignored here.
	 */
	private static void appendBalanceEquals(Criteria criteria, StringBuilder value, List<ParamValue> params)
	{
		if (value.length() == 0)
		{
			if (criteria instanceof CompoundCriteria)
			{
				CompoundCriteria compound = (CompoundCriteria)criteria;
				QuickBooksQueryBuilder.appendBalanceEquals(compound.left, value, params);
				QuickBooksQueryBuilder.appendBalanceEquals(compound.right, value, params);
			}
			else
			{
				ComparisonCriteria comparison = (ComparisonCriteria)criteria;
				// The operator check is exact, so "==" or "IS" on balance does not fill the total.
				if (StringUtil.equalsIgnoreCase(comparison.column.value, "balance") && comparison.operator.equals("="))
				{
					ColumnRef val = comparison.value; // The literal value.
					if (comparison.value.isParam() && params != null)
					{
						ParamValue param = ParamLookup.find(params, comparison.value.value);
						if (param != null)
						{
							if (param.value != null)
							{
								val = new ColumnRef(param.value + "", ValueType.Str);
							}
						}
					}

					value.append(val.value);
				}
			}
		}
	}

	/**
	 * Fills the minimum balance from the first > or >= comparison on balance, with parameter
	 * substitution as in the other value helpers.
	 */
	private static void appendMinBalance(Criteria criteria, StringBuilder value, List<ParamValue> params)
	{
		if (value.length() == 0)
		{
			if (criteria instanceof CompoundCriteria)
			{
				CompoundCriteria compound = (CompoundCriteria)criteria;
				QuickBooksQueryBuilder.appendMinBalance(compound.left, value, params);
				QuickBooksQueryBuilder.appendMinBalance(compound.right, value, params);
			}
			else
			{
				ComparisonCriteria comparison = (ComparisonCriteria)criteria;
				if (StringUtil.equalsIgnoreCase(comparison.column.value, "balance") &&
					(comparison.operator.equals(">") || comparison.operator.equals(">=")))
				{
					ColumnRef val = comparison.value; // The literal value.
					if (comparison.value.isParam() && params != null)
					{
						ParamValue param = ParamLookup.find(params, comparison.value.value);
						if (param != null)
						{
							if (param.value != null)
							{
								val = new ColumnRef(param.value + "", ValueType.Str);
							}
						}
					}

					value.append(val.value);
				}
			}
		}
	}

	/**
	 * Fills the maximum balance from the first < or <= comparison on balance.
	 */
	private static void appendMaxBalance(Criteria criteria, StringBuilder value, List<ParamValue> params)
	{
		if (value.length() == 0)
		{
			if (criteria instanceof CompoundCriteria)
			{
				CompoundCriteria compound = (CompoundCriteria)criteria;
				QuickBooksQueryBuilder.appendMaxBalance(compound.left, value, params);
				QuickBooksQueryBuilder.appendMaxBalance(compound.right, value, params);
			}
			else
			{
				ComparisonCriteria comparison = (ComparisonCriteria)criteria;
				if (StringUtil.equalsIgnoreCase(comparison.column.value, "balance") &&
					(comparison.operator.equals("<") || comparison.operator.equals("<=")))
				{
					ColumnRef val = comparison.value; // The literal value.
					if (comparison.value.isParam() && params != null)
					{
						ParamValue param = ParamLookup.find(params, comparison.value.value);
						if (param != null)
						{
							if (param.value != null)
							{
								val = new ColumnRef(param.value + "", ValueType.Str);
							}
						}
					}

					value.append(val.value);
				}
			}
		}
	}

	/**
	 * Produces the bare name value. At most one % is removed from each end, because the wildcard
	 * position is already carried by the name match type; for example, "name LIKE '%abc%'" gives
	 * "abc" here and CONTAINS there.
	 */
	private static void appendNameFilter(Criteria criteria, StringBuilder value, List<ParamValue> params)
	{
		if (value.length() == 0)
		{
			if (criteria instanceof CompoundCriteria)
			{
				CompoundCriteria compound = (CompoundCriteria)criteria;
				QuickBooksQueryBuilder.appendNameFilter(compound.left, value, params);
				QuickBooksQueryBuilder.appendNameFilter(compound.right, value, params);
			}
			else
			{
				ComparisonCriteria comparison = (ComparisonCriteria)criteria;
				if ((StringUtil.equalsIgnoreCase(comparison.column.value, "name") ||
					StringUtil.equalsIgnoreCase(comparison.column.value, "fullname") ||
					StringUtil.equalsIgnoreCase(comparison.column.value, "parentname")) &&
					(comparison.operator.equals("=") || StringUtil.equalsIgnoreCase(comparison.operator, "LIKE")))
				{
					ColumnRef val = comparison.value; // The literal value.
					if (comparison.value.isParam() && params != null)
					{
						ParamValue p = ParamLookup.find(params, comparison.value.value);
						if (p != null)
						{
							if (p.value != null)
							{
								val = new ColumnRef(p.value + "", ValueType.Str);
							}
						}
					}

					//Remove the % signs, and append to the StringBuilder
					String value2 = val.value;
					// The trailing % is removed first, then the leading one. For the value "%",
					// the first strip leaves an empty string and nothing more is removed, so
					// nothing is appended and the search continues.
					if(value2.endsWith("%"))
						value2 = value2.substring(0, value2.length() - 1);
					if(value2.startsWith("%"))
						value2 = value2.substring(1, value2.length());

					// A parent name gets a trailing colon unless it already has one; for example,
					// "parentname = 'abc'" gives "abc:", which STARTSWITH matching turns into a
					// search for children of abc.
					if (StringUtil.equalsIgnoreCase(comparison.column.value, "parentname"))
					{
						if (!value2.endsWith(":"))
							value2 = value2 + ":";
					}
					
					value.append(value2);
				}
			}
		}
	}

	/**
	 * Reference numbers are stripped of one % at each end but get no colon handling.
	 */
	private static void appendRefNumberFilter(Criteria criteria, StringBuilder value, List<ParamValue> params)
	{
		if (value.length() == 0)
		{
			if (criteria instanceof CompoundCriteria)
			{
				CompoundCriteria compound = (CompoundCriteria)criteria;
				QuickBooksQueryBuilder.appendRefNumberFilter(compound.left, value, params);
				QuickBooksQueryBuilder.appendRefNumberFilter(compound.right, value, params);
			}
			else
			{
				ComparisonCriteria comparison = (ComparisonCriteria)criteria;
				if ((StringUtil.equalsIgnoreCase(comparison.column.value, "referencenumber") ||
					StringUtil.equalsIgnoreCase(comparison.column.value, "refnumber")) &&
					(comparison.operator.equals("=") || StringUtil.equalsIgnoreCase(comparison.operator, "LIKE")))
				{
					ColumnRef val = comparison.value; // The literal value.
					if (comparison.value.isParam() && params != null)
					{
						ParamValue p = ParamLookup.find(params, comparison.value.value);
						if (p != null)
						{
							if (p.value != null)
							{
								val = new ColumnRef(p.value + "", ValueType.Str);
							}
						}
					}

					//Remove the % signs, and append to the StringBuilder
					String value2 = val.value;
					// For example, "refnumber LIKE '12%'" gives "12" here and STARTSWITH from the
					// match-type helper.
					if (value2.endsWith("%"))
						value2 = value2.substring(0, value2.length() - 1);
					if (value2.startsWith("%"))
						value2 = value2.substring(1, value2.length());

					value.append(value2);
				}
			}
		}
	}

	/**
	 * Takes the value of the first entity or entityid comparison that uses = or LIKE, with one %
	 * removed from each end.
	 */
	private static void appendEntityFilter(Criteria criteria, StringBuilder value, List<ParamValue> params)
	{
		if (value.length() == 0)
		{
			if (criteria instanceof CompoundCriteria)
			{
				CompoundCriteria compound = (CompoundCriteria)criteria;
				QuickBooksQueryBuilder.appendEntityFilter(compound.left, value, params);
				QuickBooksQueryBuilder.appendEntityFilter(compound.right, value, params);
			}
			else
			{
				ComparisonCriteria comparison = (ComparisonCriteria)criteria;
				if ((StringUtil.equalsIgnoreCase(comparison.column.value, "entity") ||
					StringUtil.equalsIgnoreCase(comparison.column.value, "entityid")) &&
					(comparison.operator.equals("=") || StringUtil.equalsIgnoreCase(comparison.operator, "LIKE")))
				{
					ColumnRef val = comparison.value; // The literal value.
					if (comparison.value.isParam() && params != null)
					{
						ParamValue p = ParamLookup.find(params, comparison.value.value);
						if (p != null)
						{
							if (p.value != null)
							{
								val = new ColumnRef(p.value + "", ValueType.Str);
							}
						}
					}

					//Remove the % signs, and append to the StringBuilder
					String value2 = val.value;
					if (value2.endsWith("%"))
						value2 = value2.substring(0, value2.length() - 1);
					if (value2.startsWith("%"))
						value2 = value2.substring(1, value2.length());

					if (StringUtil.equalsIgnoreCase(comparison.column.value, "parentname"))
					{
						if (!value2.endsWith(":"))
							value2 = value2 + ":";
					}

					value.append(value2);
				}
			}
		}
	}

	/**
	 * Takes the value of the first itemname or itemid comparison that uses = or LIKE, with one %
	 * removed from each end.
	 */
	private static void appendItemFilter(Criteria criteria, StringBuilder value, List<ParamValue> params)
	{
		if (value.length() == 0)
		{
			if (criteria instanceof CompoundCriteria)
			{
				CompoundCriteria compound = (CompoundCriteria)criteria;
				QuickBooksQueryBuilder.appendItemFilter(compound.left, value, params);
				QuickBooksQueryBuilder.appendItemFilter(compound.right, value, params);
			}
			else
			{
				ComparisonCriteria comparison = (ComparisonCriteria)criteria;
				if ((StringUtil.equalsIgnoreCase(comparison.column.value, "itemname") ||
					StringUtil.equalsIgnoreCase(comparison.column.value, "itemid")) &&
					(comparison.operator.equals("=") || StringUtil.equalsIgnoreCase(comparison.operator, "LIKE")))
				{
					ColumnRef val = comparison.value; // The literal value.
					if (comparison.value.isParam() && params != null)
					{
						ParamValue p = ParamLookup.find(params, comparison.value.value);
						if (p != null)
						{
							if (p.value != null)
							{
								val = new ColumnRef(p.value + "", ValueType.Str);
							}
						}
					}

					//Remove the % signs, and append to the StringBuilder
					String value2 = val.value;
					if (value2.endsWith("%"))
						value2 = value2.substring(0, value2.length() - 1);
					if (value2.startsWith("%"))
						value2 = value2.substring(1, value2.length());

					if (StringUtil.equalsIgnoreCase(comparison.column.value, "parentname"))
					{
						if (!value2.endsWith(":"))
							value2 = value2 + ":";
					}

					value.append(value2);
				}
			}
		}
	}

	/**
	 * Takes the value of the first accountname or accountid comparison that uses = or LIKE, with
	 * one % removed from each end.
	 */
	private static void appendAccountFilter(Criteria criteria, StringBuilder value, List<ParamValue> params)
	{
		if (value.length() == 0)
		{
			if (criteria instanceof CompoundCriteria)
			{
				CompoundCriteria compound = (CompoundCriteria)criteria;
				QuickBooksQueryBuilder.appendAccountFilter(compound.left, value, params);
				QuickBooksQueryBuilder.appendAccountFilter(compound.right, value, params);
			}
			else
			{
				ComparisonCriteria comparison = (ComparisonCriteria)criteria;
				if ((StringUtil.equalsIgnoreCase(comparison.column.value, "accountname") ||
					StringUtil.equalsIgnoreCase(comparison.column.value, "accountid")) &&
					(comparison.operator.equals("=") || StringUtil.equalsIgnoreCase(comparison.operator, "LIKE")))
				{
					ColumnRef val = comparison.value; // The literal value.
					if (comparison.value.isParam() && params != null)
					{
						ParamValue p = ParamLookup.find(params, comparison.value.value);
						if (p != null)
						{
							if (p.value != null)
							{
								val = new ColumnRef(p.value + "", ValueType.Str);
							}
						}
					}

					//Remove the % signs, and append to the StringBuilder
					String value2 = val.value;
					if (value2.endsWith("%"))
						value2 = value2.substring(0, value2.length() - 1);
					if (value2.startsWith("%"))
						value2 = value2.substring(1, value2.length());

					if (StringUtil.equalsIgnoreCase(comparison.column.value, "parentname"))
					{
						if (!value2.endsWith(":"))
							value2 = value2 + ":";
					}

					value.append(value2);
				}
			}
		}
	}

	/**
	 * Takes the value of the first classname or classid comparison that uses = or LIKE, with one %
	 * removed from each end.
	 */
	private static void appendClassFilter(Criteria criteria, StringBuilder value, List<ParamValue> params)
	{
		if (value.length() == 0)
		{
			if (criteria instanceof CompoundCriteria)
			{
				CompoundCriteria compound = (CompoundCriteria)criteria;
				QuickBooksQueryBuilder.appendClassFilter(compound.left, value, params);
				QuickBooksQueryBuilder.appendClassFilter(compound.right, value, params);
			}
			else
			{
				ComparisonCriteria comparison = (ComparisonCriteria)criteria;
				if ((StringUtil.equalsIgnoreCase(comparison.column.value, "classname") ||
					StringUtil.equalsIgnoreCase(comparison.column.value, "classid")) &&
					(comparison.operator.equals("=") || StringUtil.equalsIgnoreCase(comparison.operator, "LIKE")))
				{
					ColumnRef val = comparison.value; // The literal value.
					if (comparison.value.isParam() && params != null)
					{
						ParamValue param = ParamLookup.find(params, comparison.value.value);
						if (param != null)
						{
							if (param.value != null)
							{
								val = new ColumnRef(param.value + "", ValueType.Str);
							}
						}
					}

					//Remove the % signs, and append to the StringBuilder
					String value2 = val.value;
					if (value2.endsWith("%"))
						value2 = value2.substring(0, value2.length() - 1);
					if (value2.startsWith("%"))
						value2 = value2.substring(1, value2.length());

					if (StringUtil.equalsIgnoreCase(comparison.column.value, "parentname"))
					{
						if (!value2.endsWith(":"))
							value2 = value2 + ":";
					}

					value.append(value2);
				}
			}
		}
	}

	/**
	 * Chooses the entity match type from the first entity or entityid comparison that uses = or
	 * LIKE. Unlike the name match type, any other operator on these columns appends nothing and
	 * the search moves on.
	 */
	private static void appendEntityMatchType(Criteria criteria, StringBuilder value, List<ParamValue> params)
	{
		if (value.length() == 0)
		{
			if (criteria instanceof CompoundCriteria)
			{
				CompoundCriteria compound = (CompoundCriteria)criteria;
				QuickBooksQueryBuilder.appendEntityMatchType(compound.left, value, params);
				QuickBooksQueryBuilder.appendEntityMatchType(compound.right, value, params);
			}
			else
			{
				ComparisonCriteria comparison = (ComparisonCriteria)criteria;

				// For example, "entity LIKE 'x'" gives NameWithChildren, and "entityid = '5'"
				// gives ID. The value itself plays no part in the choice.
				if (StringUtil.equalsIgnoreCase(comparison.column.value, "entity") && comparison.operator.equals("="))
				{
					value.append("Name");
				}
				else if (StringUtil.equalsIgnoreCase(comparison.column.value, "entity") && StringUtil.equalsIgnoreCase(comparison.operator, "LIKE"))
				{
					value.append("NameWithChildren");
				}
				else if (StringUtil.equalsIgnoreCase(comparison.column.value, "entityid") && comparison.operator.equals("="))
				{
					value.append("ID");
				}
				else if (StringUtil.equalsIgnoreCase(comparison.column.value, "entityid") && StringUtil.equalsIgnoreCase(comparison.operator, "LIKE"))
				{
					value.append("IDWithChildren");
				}
			}
		}
	}

	/**
	 * Same mapping as appendEntityMatchType, for accountname (Name or NameWithChildren) and
	 * accountid (ID or IDWithChildren).
	 */
	private static void appendAccountMatchType(Criteria criteria, StringBuilder value, List<ParamValue> params)
	{
		if (value.length() == 0)
		{
			if (criteria instanceof CompoundCriteria)
			{
				CompoundCriteria compound = (CompoundCriteria)criteria;
				QuickBooksQueryBuilder.appendAccountMatchType(compound.left, value, params);
				QuickBooksQueryBuilder.appendAccountMatchType(compound.right, value, params);
			}
			else
			{
				ComparisonCriteria comparison = (ComparisonCriteria)criteria;

				if (StringUtil.equalsIgnoreCase(comparison.column.value, "accountname") && comparison.operator.equals("="))
				{
					value.append("Name");
				}
				else if (StringUtil.equalsIgnoreCase(comparison.column.value, "accountname") && StringUtil.equalsIgnoreCase(comparison.operator, "LIKE"))
				{
					value.append("NameWithChildren");
				}
				else if (StringUtil.equalsIgnoreCase(comparison.column.value, "accountid") && comparison.operator.equals("="))
				{
					value.append("ID");
				}
				else if (StringUtil.equalsIgnoreCase(comparison.column.value, "accountid") && StringUtil.equalsIgnoreCase(comparison.operator, "LIKE"))
				{
					value.append("IDWithChildren");
				}
			}
		}
	}

	/**
	 * Same mapping for itemname and itemid.
	 */
	private static void appendItemMatchType(Criteria criteria, StringBuilder value, List<ParamValue> params)
	{
		if (value.length() == 0)
		{
			if (criteria instanceof CompoundCriteria)
			{
				CompoundCriteria compound = (CompoundCriteria)criteria;
				QuickBooksQueryBuilder.appendItemMatchType(compound.left, value, params);
				QuickBooksQueryBuilder.appendItemMatchType(compound.right, value, params);
			}
			else
			{
				ComparisonCriteria comparison = (ComparisonCriteria)criteria;

				if (StringUtil.equalsIgnoreCase(comparison.column.value, "itemname") && comparison.operator.equals("="))
				{
					value.append("Name");
				}
				else if (StringUtil.equalsIgnoreCase(comparison.column.value, "itemname") && StringUtil.equalsIgnoreCase(comparison.operator, "LIKE"))
				{
					value.append("NameWithChildren");
				}
				else if (StringUtil.equalsIgnoreCase(comparison.column.value, "itemid") && comparison.operator.equals("="))
				{
					value.append("ID");
				}
				else if (StringUtil.equalsIgnoreCase(comparison.column.value, "itemid") && StringUtil.equalsIgnoreCase(comparison.operator, "LIKE"))
				{
					value.append("IDWithChildren");
				}
			}
		}
	}

	/**
	 * Same mapping for classname and classid.
	 */
	private static void appendClassMatchType(Criteria criteria, StringBuilder value, List<ParamValue> params)
	{
		if (value.length() == 0)
		{
			if (criteria instanceof CompoundCriteria)
			{
				CompoundCriteria compound = (CompoundCriteria)criteria;
				QuickBooksQueryBuilder.appendClassMatchType(compound.left, value, params);
				QuickBooksQueryBuilder.appendClassMatchType(compound.right, value, params);
			}
			else
			{
				ComparisonCriteria comparison = (ComparisonCriteria)criteria;

				if (StringUtil.equalsIgnoreCase(comparison.column.value, "classname") && comparison.operator.equals("="))
				{
					value.append("Name");
				}
				else if (StringUtil.equalsIgnoreCase(comparison.column.value, "classname") && StringUtil.equalsIgnoreCase(comparison.operator, "LIKE"))
				{
					value.append("NameWithChildren");
				}
				else if (StringUtil.equalsIgnoreCase(comparison.column.value, "classid") && comparison.operator.equals("="))
				{
					value.append("ID");
				}
				else if (StringUtil.equalsIgnoreCase(comparison.column.value, "classid") && StringUtil.equalsIgnoreCase(comparison.operator, "LIKE"))
				{
					value.append("IDWithChildren");
				}
			}
		}
	}

	/**
	 * Checks every WHERE column against a fixed allowed list.
	 */
	private static void validateCriteriaColumns(Criteria criteria, List<ParamValue> params) throws RSBException
	{
		// There is no early stop: both subtrees are always visited, so a single disallowed column
		// anywhere rejects the whole query.
		if (criteria instanceof CompoundCriteria)
		{
			CompoundCriteria compound = (CompoundCriteria)criteria;
			QuickBooksQueryBuilder.validateCriteriaColumns(compound.left, params);
			QuickBooksQueryBuilder.validateCriteriaColumns(compound.right, params);
		}
		else
		{
			ComparisonCriteria comparison = (ComparisonCriteria)criteria;

			// Comparison is case-insensitive. The list includes the attribute-style names such as
			// startmodifieddate, namematchtype and maxbalance, so criteria written on those names
			// pass.
			if (StringUtil.equalsIgnoreCase(comparison.column.value, "account") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "accountid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "accountname") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "accountspayable") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "accountspayableid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "accountsreceivable") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "accountsreceivableid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "activestatus") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "balance") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "billid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "billpaymentid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "buildassemblyid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "ccchargeid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "cccreditid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "checkid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "class") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "classid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "classname") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "creditmemoid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "customerid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "customername") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "date") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "depositid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "deposittoaccount") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "deposittoaccountid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "deposittoaccountname") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "employeename") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "employeeid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "endmodifieddate") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "endtxndate") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "entity") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "entityid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "estimateid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "fullname") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "id") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "includejobs") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "inventoryadjustmentid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "invoiceid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "isactive") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "ispaid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "itemid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "itemname") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "itemreceiptid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "lineaccount") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "lineaccountid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "lineentityname") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "lineentityid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "journalentryid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "totalbalance") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "maxbalance") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "minbalance") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "name") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "namematch") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "namematchtype") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "parentname") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "payee") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "payeeid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "payeename") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "payeestatus") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "postingstatus") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "purchaseorderid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "receivepaymentid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "referencenumber") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "refnumber") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "salesorderid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "salesreceiptid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "startmodifieddate") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "starttxndate") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "timemodified") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "transferinventoryid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "type") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "vendorcreditid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "vendorid") ||
				StringUtil.equalsIgnoreCase(comparison.column.value, "vendorname"))
			{
				//It is a good column
				return;
			}

			// The message includes the column reference that failed, so the user can see which
			// column to remove.
			throw new RSBException("QueryValidation", "QuickBooks only allows certain columns to be used as criteria in a SELECT statement. " + comparison.column + " is not recognized as a valid criteria column in QuickBooks.");
		}
	}

	/**
	 * For example, selecting "Line_Detail_Amount" whose metadata select name is the same gives
	 * "Line, Line.Detail, Line.Detail.Amount". Names are joined with ", " in the order first seen,
	 * and a later column that shares a parent path adds only its new paths.
	 */
	private static void appendSelectColumns(StringBuilder value, String[] selectColumns, List<RSBItem> items, String countryCode) throws RSBException
	{
		// Each selected column is mapped to its select name and added together with
		// all of its dotted parent paths, without duplicates.

		Vector<String> columns = new Vector<String>();
		for (String column : selectColumns)
		{
			// * selects every column
			if (column.equals("*"))
			{
				// Clearing the builder and returning at once means columns queued before the star
				// are never written and columns after it are never read.
				value.delete(0, value.length());
				value.append("*");
				return;
			}

			//Check against the ColumnName
			for(RSBItem item : items)
			{
				// ColumnName is matched without regard to case, and only the first matching item
				// is used. A column with no metadata entry keeps the name it was given.
				if(item.getAttr("ColumnName").toLowerCase().equals(column.toLowerCase()))
				{
					// Use the select name of the column for the query.
					column = item.getAttr("other:selectname");

					// Columns not available in the US edition are dropped for a US company
					if(countryCode.toLowerCase().equals("us")
						&& !item.getAttr("other:countrycode").toLowerCase().toLowerCase().contains("us"))
						column = "";	
					break;
				}
			}

			// Underscores and dots both count as path separators, so "A_B.C" splits into A, B and
			// C.
			String[] split = column.replace("_", ".").split("\\.");
			for (int i = 0; i < split.length; i++)
			{
				// Builds the prefix from parts 0 to i-1; at i = 2 for A, B, C this gives "A.B."
				// and then "A.B.C".
				String sq = "";
				if (i > 0)
				{

					for (int x = 0; x < i; x++)
					{
						sq += split[x] + ".";
					}
				}

				sq += split[i];

				// A US-excluded column was set to "", which splits into a single empty part and is
				// skipped here. The contains check is case-sensitive, so "a" and "A" would both be
				// kept.
				if (!sq.equals("") && !columns.contains(sq))
				{
					columns.add(sq);
				}
			}
		}
		
		// Paths are joined with ", " and no separator comes before the first.
		for (int i = 0; i < columns.size(); i++)
		{
			String column = (String)columns.elementAt(i);
			if (value.length() > 0)
			{
				value.append(", ");
			}

			value.append(column);
		}
	}
	/**
	 * Builds "col ASC/DESC" pairs joined by ", ", then checks the ordered columns against
	 * metadata. Because an exception leaves the caller's result unset, a rejected column produces
	 * no partial clause.
	 */
	private static void appendOrderBy(StringBuilder value, List<OrderByItem> orderBy, List<RSBItem> items, String countryCode) throws RSBException
	{
		// Aggregate columns and reference name columns cannot be ordered by.
		
		Vector<String> columnNames = new Vector<String>();

		for (OrderByItem orderByItem : orderBy)
		{
			String column = orderByItem.column;

			// The suffix checks use the raw, case-sensitive column name before any underscore
			// conversion.
			if (column.endsWith("Aggregate"))
			{
				throw new RSBException("Error", "It is not possible to order by an aggregate column.");
			}
			if (column.endsWith("Ref_Name"))
			{
				throw new RSBException("Error", "QuickBooks will not allow reference name columns to be used in the ORDER BY statement.");
			}

			//Save the lower-cased column name for cross checking later
			columnNames.add(column.toLowerCase());

			// For example, an order item Line_Amount in descending order becomes "Line.Amount
			// DESC".
			String sq = column.replace("_", ".");

			if (value.length() > 0)
			{
				value.append(", ");
			}

			// Any order other than Asc is written as DESC.
			if (orderByItem.order == SortOrder.Asc)
			{
				value.append(sq + " ASC");
			}
			else
			{
				value.append(sq + " DESC");
			}
		}

		// Check the ordered columns against the column metadata
		for(RSBItem item : items)
		{
			// The names were stored in lower case, so this match ignores case. Ordered columns
			// with no metadata entry are not checked at all.
			if(columnNames.contains(item.getAttr("ColumnName").toLowerCase()))
			{
				// The column is rejected unless its other:orderby flag reads as true.
				if(!CommonUtils.toBoolean(item.getAttr("other:orderby"), false))
				{
					throw new RSBException("Error", "The column " + item.getAttr("ColumnName") + " cannot be used in the ORDER BY clause.");
				}

				// Columns not available in the US edition cannot be ordered by for a US company
				if(countryCode.toLowerCase().equals("us")
					&& !item.getAttr("other:countrycode").toLowerCase().toLowerCase().contains("us"))
						throw new RSBException("Error", "The column " + item.getAttr("ColumnName") + " is not available for use in the U.S. edition of QuickBooks Online.");
			}
		}
	}

	/**
	 * Writes the criteria tree as infix text with no parentheses. For example, for two text
	 * columns A and B, "A = 'x' AND B BEGINSWITH 'y'" becomes "A = 'x' AND B LIKE 'y%'".
	 */
	private static void appendWhere(Criteria criteria, StringBuilder value, List<ParamValue> params, List<RSBItem> items, List<ColumnMapping> mappings, String countryCode) throws RSBException
	{
		if (criteria instanceof CompoundCriteria)
		{
			// A WHERE with OR is not sent (see resolveQueryAttr).
			CompoundCriteria compound = (CompoundCriteria)criteria;
			// Any other compound operator leaves op empty, which puts two spaces between the
			// sides.
			String op = "";
			switch (compound.operator)
			{
				case And:
					op = "AND";
					break;
				case Or:
					op = "OR";
					break;
			};

			// Left side, operator, right side: the order of the output text follows the tree.
			QuickBooksQueryBuilder.appendWhere(compound.left, value, params, items, mappings, countryCode);
			value.append(" " + op + " ");
			QuickBooksQueryBuilder.appendWhere(compound.right, value, params, items, mappings, countryCode);
		}
		else
		{
			// Translate the incoming query operator to a QuickBooks one.
			ComparisonCriteria comparison = (ComparisonCriteria)criteria;
			String op = "";
			// Upper-casing lets lower-case forms such as "like", "is not" or "in" match. IS maps
			// to =, while IS NOT, <> and != all map to !=.
			String op2 = comparison.operator.toUpperCase();

			//op2 is the incoming operator
			//op is the operator converted for QB

			if (op2.equals("=") || op2.equals("IS"))
			{
				op = "=";
			}
			else if (op2.equals(">="))
			{
				op = ">=";
			}
			else if (op2.equals("<>") || op2.equals("!=") || op2.equals("IS NOT"))
			{
				op = "!=";
			}
			else if (op2.equals("<="))
			{
				op = "<=";
			}

			else if (op2.equals("<"))
			{
				op = "<";
			}
			else if (op2.equals(">"))
			{
				op = ">";
			}
			else if (op2.equals("LIKE"))
			{
				op = "LIKE";
			}
			else if (op2.equals("BEGINSWITH"))
			{
				op = "BeginsWith";
			}
			else if (op2.equals("CONTAINS"))
			{
				op = "Contains";
			}
			else if (op2.equals("ENDSWITH"))
			{
				op = "EndsWith";
			}
			else if (op2.equals("IN"))
			{
				op = "IN";
			}

			String key = comparison.column.value;

			//find the mapping where match
			for (ColumnMapping mapping : mappings)
			{
				// Each non-fixed mapping whose source equals the current key, ignoring case,
				// renames it. The loop keeps going after a rename, so mappings a→b then b→c in
				// that order turn a into c.
				if (!(mapping instanceof FixedMapping))
				{
					if(mapping.source.toLowerCase().equals(key.toLowerCase()))
						key = mapping.target;
				}
			}

			// An empty data type means the value is escaped and quoted as text.
			String dataType = "";
			for(RSBItem item: items)
			{
				if (item.getAttr("ColumnName") == null)
				{
					continue;
				}
				// Once a column matches, its metadata spelling replaces the key, and the loop
				// stops at the first match.
				if (StringUtil.equalsIgnoreCase(item.getAttr("ColumnName"), key))
				{
					// For key columns, the select name is used instead of the column name.
					key = item.getAttr("columnname");
					if(CommonUtils.toBoolean(item.getAttr("iskey"), false))
					{
						key = item.getAttr("other:selectname");
					}

					// The whereclause flag must read as true; if it does not, the column is
					// rejected before the US-edition check.
					dataType = item.getAttr("other:datasourcedatatype");
					if(!CommonUtils.toBoolean(item.getAttr("other:whereclause"), false))
					{
						throw new RSBException("Error", "The column " + item.getAttr("ColumnName") + " cannot be used in the WHERE clause.");
					}

					// Columns not available in the US edition cannot be used as criteria for a US company
					if(countryCode.toLowerCase().equals("us")
						&& !item.getAttr("other:countrycode").toLowerCase().toLowerCase().contains("us"))
							throw new RSBException("Error", "The column " + item.getAttr("ColumnName") + " is not available for use in the U.S. edition of QuickBooks Online.");

					// The data type is lower-cased so the format checks below can compare exactly.
					if (dataType != null && dataType.length() > 0)
					{
						dataType = dataType.toLowerCase();
					}
					break;
				}
			}

			// Underscores become dots here, matching the paths used in select and order by.
			String sq = key.replace("_", ".");

			Vector<String> values = new Vector<String>();
			if(op.equals("IN"))
			{
				// For IN, the value is taken to be a list.
				ListValue lv = (ListValue)comparison.value;
				for(int t = 0;t< lv.size();t++)
				{
					// A list parameter that cannot be resolved, or that has a null value, is
					// dropped from the list. A scalar parameter in the same situation keeps its
					// placeholder text.
					if(lv.get(t).isParam() && params != null)
					{
						ParamValue param = ParamLookup.find(params, lv.get(t).value);
						if(param != null && param.value != null)
							values.add(param.value + "");
					}
					else
						values.add(lv.get(t).value + "");
				}
			}
			else
			{
				// The raw value goes in first and is replaced only when a bound, non-null
				// parameter is found.
				values.add(comparison.value.value);
				if (comparison.value.isParam() && params != null)
				{
					ParamValue param = ParamLookup.find(params, comparison.value.value);
					if (param != null)
					{
						if (param.value != null)
						{
							values.set(0, param.value + "");
						}
					}
				}
			}

			// Each value is formatted by the column's data type, and every type except boolean is
			// then quoted.
			for(int i = 0;i < values.size();i++ )
			{
				// Format the values for the query: dates and times in ISO 8601,
				// booleans as true/false, everything else escaped and quoted.

				if(dataType.equals("datetime"))
				{
					// Datetimes are parsed, converted to UTC, formatted to the second with a
					// literal T separator, and given a trailing Z.
					String datetimeFormat = "yyyy-MM-dd'T'HH:mm:ss";
					DateValue date = DateValue.parse(values.elementAt(i));
					values.set(i, date.toUtc().format(datetimeFormat) + "Z");
				}
				else if (dataType.equals("date"))
				{
					// Dates keep only year, month and day after the UTC conversion.
					values.set(i, DateValue.parse(values.elementAt(i)).toUtc().format("yyyy-MM-dd"));
				}
				else if(dataType.equals("boolean"))
				{
					// Booleans become the bare words true or false and are not quoted.
					values.set(i, RSBUtils.getAsBool(values.elementAt(i))  ? "true" : "false");
				}
				else
				{
					// Escaping happens before quoting, so quotes inside the value cannot end the
					// literal early.
					values.set(i, escapeValue(values.elementAt(i)));
				}

				if(!dataType.equals("boolean"))
				{
					// Aggregate and attr columns are rejected here, after the metadata flag checks
					// have already passed.
					if (dataType.equals("aggregate") || dataType.equals("attr"))
					{
						throw new RSBException("Error", "The " + sq + " may not be used as criteria in the SELECT statement.");
					}
					// For example, the text O'Neil becomes 'O\'Neil'.
					values.set(i, "'" + values.elementAt(i) + "'");
				}
			}

			// Rewrite the pattern operators as LIKE with a % wildcard.
			if(op.equals("EndsWith"))
			{
				// Only the first value is rewritten. "'abc'" becomes "'%abc'" unless it already
				// starts with % or *.
				if(!values.elementAt(0).startsWith("'%") && !values.elementAt(0).startsWith("'*"))
					values.set(0, "'%" + values.elementAt(0).substring(1));

				op = "LIKE";
			}
			else if (op.equals("BeginsWith"))
			{
				// "'abc'" becomes "'abc%'" by dropping the closing quote and appending %'.
				if (!values.elementAt(0).endsWith("%'") && !values.elementAt(0).endsWith("*'"))
					values.set(0, values.elementAt(0).substring(0, values.elementAt(0).length() - 1) + "%'");
				
				op = "LIKE";
			}
			else if (op.equals("Contains"))
			{
				// Both rewrites apply, so "'abc'" becomes "'%abc%'". An existing wildcard at
				// either end is kept and not doubled.
				if (!values.elementAt(0).startsWith("'%") && !values.elementAt(0).startsWith("'*"))
					values.set(0, "'%" + values.elementAt(0).substring(1));

				if (!values.elementAt(0).endsWith("%'") && !values.elementAt(0).endsWith("*'"))
					values.set(0, values.elementAt(0).substring(0, values.elementAt(0).length() - 1) + "%'");

				op = "LIKE";
			}


			// For example, IN with values a and b gives "col IN ('a','b')". An IN list whose
			// parameters all failed to resolve gives "col IN ()".
			if(op.equals("IN"))
			{
				value.append(sq + " " + op + " (");

				for (int i = 0; i < values.size(); i++)
				{
					if (i > 0)
						value.append(",");
					value.append(values.elementAt(i));
				}

				value.append(")");

				return;
			}

			// Every other operator uses exactly one value.
			value.append(sq + " " + op + " " + values.elementAt(0));
		}
	}

	/**
	 * Makes text safe to place inside single quotes by putting a backslash before each backslash
	 * and each single quote.
	 */
	public static String escapeValue(String value)
	{
		// Backslashes are doubled before quotes are escaped. In the other order, the backslash
		// added before each quote would be doubled too, so a\b must become a\\b and ' must become
		// \'.
		value = value.replace("\\", "\\\\");
		value = value.replace("'", "\\'");
		return value;
	}


	/**
	 * The attribute names this class answers. listAttrs publishes them, and resolveQueryAttr
	 * matches requests against them ignoring case.
	 */
	private static String startModifiedDate = "QBStartModifiedDate";
	private static String endModifiedDate = "QBEndModifiedDate";
	private static String startTxnDate = "QBStartTxnDate";
	private static String endTxnDate = "QBEndTxnDate";
	private static String nameMatchType = "QBNameMatchType";
	private static String name = "QBName";
	private static String entity = "QBEntity";
	private static String item = "QBItem";
	private static String account = "QBAccount";
	private static String classFilter = "QBClass";
	private static String referenceNumberMatchType = "QBReferenceNumberMatchType";
	private static String referenceNumber = "QBReferenceNumber";
	private static String totalBalance = "QBTotalBalance";
	private static String maxBalance = "QBMaxBalance";
	private static String minBalance = "QBMinBalance";
	private static String accountMatchType = "QBAccountMatchType";
	private static String entityMatchType = "QBEntityMatchType";
	private static String itemMatchType = "QBItemMatchType";
	private static String classMatchType = "QBClassMatchType";
	private static String validateQuery = "QBValidateQuery";
	/**
	 * The last three carry generated query text rather than single filter values, and these are
	 * the only attributes still resolved when the WHERE contains an OR.
	 */
	private static String orderBy = "QBOOrderBy";
	private static String where = "QBOWhere";
	private static String select = "QBOSelect";
}
