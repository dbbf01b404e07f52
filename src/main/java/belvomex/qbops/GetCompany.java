/*
 * Reads the company record from QuickBooks and writes its fields as a single output item, and info
 * describes those outputs. exec sets an optional server-certificate option, opens the connection,
 * runs query, copies scalar fields and three address groups into the context, then calls pushItem
 * once. Any exception is wrapped in a QbException unless notFound accepts it. In that case nothing
 * is pushed, because pushItem is the last step in the try, and exec returns. The connection is
 * closed in finally either way.
 */
package belvomex.qbops;

import TalraVik.CompanyQuery;
import TalraVik.CommonUtils;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class GetCompany extends QBBase implements RSBOperation {
	private static String operationName = "getcompany";

	public void exec(RSBContext context) throws RSBException {
		CompanyQuery query = new CompanyQuery();
		try {
			// The certificate is applied as an option before openQBConnection, so it is in place
			// when the connection is made; an empty input leaves the option unset.
			String cert = context.getInput("SSLServerCert");
			if (!CommonUtils.isEmpty(cert))
				query.option("SSLAcceptServerCert=" + cert);
			openQBConnection(context, query);
			// Every getter read below runs only after query() has completed.
			query.query();

			// The address helper takes a prefix: empty here for the main address, then legal and
			// shipping, the same prefixes given to getOutputAddrInfo in info.
			outputAddress(context, "", query.getAddress());
			context.setOutput("name", query.getName());
			context.setOutput("type", query.getType());
			context.setOutput("ein", query.getEin());
			context.setOutput("email", query.getEmail());
			context.setOutput("fax", query.getFax());
			context.setOutput("firstmonthfiscal", query.getFirstMonthFiscal());
			context.setOutput("firsmonthtax", query.getFirstMonthTax());
			outputAddress(context, "legal", query.getLegalAddress());
			context.setOutput("legalname", query.getLegalName());
			context.setOutput("phone", query.getPhone());
			// option is called with a bare name here and its return value becomes the
			// openedcompanyfile output, unlike the name=value form used for the certificate.
			context.setOutput("openedcompanyfile", query.option("QBOpenCompanyFile"));

			// Each service writes index n on all three outputs, so services_domain,
			// services_status and services_name at the same index describe one service; with a
			// count of zero none of them is set.
			for (int n = 0; n < query.getServicesCount(); n++) {
				context.setOutput("services_domain", query.getServiceDomain(n), n);
				context.setOutput("services_status", query.getServiceStatus(n), n);
				context.setOutput("services_name", query.getServiceName(n), n);
			}

			outputAddress(context, "shipping", query.getShippingAddress());
			context.setOutput("ssn", query.getSsn());
			context.setOutput("taxform", query.getTaxForm());
			context.setOutput("website", query.getWebsite());

			// Pushing once after all setOutput calls makes the whole company record a single item.
			context.pushItem();
		} catch (Exception e) {
			if (!notFound(e)) throw new QbException(e);
		} finally {
			closeQBConnection(context, query);
		}
	}

	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info               desc='Gets the company information from QuickBooks.'>");
		sb.append(namespaceHeader);
		sb.append(connectionInputs);
		sb.append(getOutputAddrInfo("", "Company"));
		sb.append("<output name='name'                  desc='Company name.'/>");
		sb.append("<output name='type'                  desc='The type of company.'/>");
		sb.append("<output name='ein'                   desc='The EIN of the company.'/>");
		sb.append("<output name='email'                 desc='Company email address.'/>");
		sb.append("<output name='fax'                   desc='Company fax number.'/>");
		sb.append("<output name='firstmonthfiscal'      desc='The first month in the company&apos;s fiscal year.'/>");
		sb.append("<output name='firsmonthtax'          desc='The first month in the company&apos;s tax year.'/>");
		sb.append("<output name='legaladdress'         desc='Full legal address of the company.'/>");
		sb.append(getOutputAddrInfo("legal", "Company", "legal "));
		sb.append("<output name='legalname'            desc='Legal company name.'/>");
		sb.append("<output name='phone'                 desc='Company phone number.'/>");
		sb.append("<output name='services_domain#'      desc='Indicates the provider of the service that the company is (or has been) subscribed to. For example: \"Intuit\".'/>");
    	sb.append("<output name='services_status#'      desc='The status of the Intuit service that the company is (or has been) subscribed to.'/>");
    	sb.append("<output name='services_name#'        desc='The name of the Intuit service that the company is (or has been) subscribed to.'/>");
		sb.append(getOutputAddrInfo("shipping", "Company", "shipping "));
		sb.append("<output name='ssn'                   desc='The SSN of the company.'/>");
		sb.append("<output name='taxform'               desc='The tax form used by the company.'/>");
		sb.append("<output name='website'               desc='Company website URL.'/>");
		sb.append("</rsb:info>");
		return sb.toString();
	}
	
}
