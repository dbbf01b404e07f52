/*
 * Looks up a single check by ID and emits it through pushCheck, and info describes the operation's
 * inputs and outputs as an rsb:info markup string. exec opens the connection before validating the
 * id, so even a missing id leads to a closeQBConnection call in finally. There is no catch block.
 * The QbException for a missing id, and any failure from the connection or from pushCheck, leave
 * exec as thrown, not wrapped and not filtered by notFound.
 */
package belvomex.qbops;

import TalraVik.QbException;
import TalraVik.Check;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class GetCheck extends CheckBase implements RSBOperation {
	public void exec(RSBContext context) throws RSBException {
		Check query = new Check();
		try {
			openQBConnection(context, query);
			String id = context.getInput("id");
			// Null and the empty string are both rejected; an id made only of spaces passes this
			// test and is sent on to setId.
			if (id == null || id.equals("")) throw new QbException("Please enter the ID of the Check you want to retrieve.");
			else logRequest(context, query);
			// The id is set only after logRequest, so the logged query carries no id yet.
			query.setId(id);
			pushCheck(context, query);
		} finally {
			closeQBConnection(context, query);
		}
	}

	/**
	 * The description is built by appending shared base-class fragments (namespace header,
	 * connection inputs, check outputs) around the fields written here; the append order is the
	 * order they appear in the markup.
	 */
	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info              desc='Searches Checks in QuickBooks by id.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb.append("<input name=id      		desc='The Check ID.'  req='true' />");
		// outputitem offers three choices with transaction as default; the expense and item output
		// groups declared below match the expenseitem and lineitem choices by name.
		sb.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,expenseitem'/>");
		sb.append(outputCheckInfo);
		// A name ending in # marks a field that repeats with an index, the form GetCompany fills
		// with setOutput(name, value, n); expenseitemcount and itemcount report how many such
		// lines there are.
		sb.append("<output name=expenseitemcount                   desc='The number of expense items associated with the Check.'/>");
		// All twelve expense fields are packed into one string instead of one append each; the
		// resulting markup is the same because fragments are simply concatenated.
		sb.append(    "<output name=expensememo#                     desc='A memo for this expense line.'/> <output name=expenseaccount#                  desc='The account that this expense line is being charged to.'/> <output name=expenseaccountid#                desc='The account that this expense line is being charged to.'/> <output name=expenseamount#                   desc='The total amount of this expense line.'/> <output name=expensebillablestatus#           desc='The billing status of this expense line.'/> <output name=expensecustomer#                 desc='The customer associated with this expense line.'/> <output name=expensecustomerid#               desc='The customer associated with this expense line.'/> <output name=expenseclass#                    desc='The class name of this expense.'/> <output name=expenseclassid#                  desc='The class name of this expense.'/> <output name=expensetaxcode#                  desc='Sales tax information for this item.'/> <output name=expensetaxcodeid#                desc='Sales tax information for this item.'/> <output name=expenselineid#                   desc='The line id of this item. The lineId can be used to update this item.'/> " );
		sb.append("<output name=itemcount                         desc='The count of line items.'/>"); 
		sb.append("<output name=itemname#                       desc='The item name.'/>"); 
		sb.append("<output name=itemid#                         desc='The item id.'/>"); 
		sb.append("<output name=itemgroup#                      desc='Item group name. Reference to a group of line items this item is part of.'/>"); 
		sb.append("<output name=itemgroupid#                    desc='Item group id. Reference to a group of line items this item is part of.'/>"); 
		sb.append("<output name=itemdescription#                desc='A description of the item.'/>"); 
		sb.append("<output name=itemquantity#                   desc='The quantity of items or item group.'/>"); 
		sb.append("<output name=itemtaxcode#                    desc='Sales tax information for this item.'/>"); 
		sb.append("<output name=itemtaxcodeid#                  desc='Sales tax information for this item.'/>"); 
		sb.append("<output name=itemamount#                     desc='Total amount for this item.'/>"); 
		sb.append("<output name=itemunitofmeasure#              desc='Unit of measure describing the Quantity.'/>"); 
		sb.append("<output name=itemcost#                       desc='Unit cost for item.'/>"); 
		sb.append("<output name=itemcustomer#                   desc='The name of the customer who ordered the item.'/>"); 
		sb.append("<output name=itemcustomerid#                 desc='The id of the customer who ordered the item.'/>"); 
		sb.append("<output name=itemclass#                      desc='The class name of this item.'/>"); 
		sb.append("<output name=itemclassid#                    desc='The class id of this item.'/>"); 
		sb.append("<output name=itemoverrideaccount#            desc='An account which will override the default account for the line item.' />"); 
		sb.append("<output name=itemoverrideaccountid#          desc='An account which will override the default account for the line item.' />"); 
		sb.append("<output name=itemlineid#                     desc='The line id of the item. This lineId can be used to update this item.'/>"); 
		sb.append("<output name=itembillablestatus#             desc='Billing status of this item.'/>");
		sb.append("</rsb:info>");
		return sb.toString();
	}

}
