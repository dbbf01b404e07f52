/*
 * Adds a purchase order. exec opens a connection on the PurchaseOrder, and add opens another on a
 * VendorRecord. add resolves the vendor by name or id, sets the vendor address, ship-to address,
 * header data and line data, then pushes the order or writes the full request to a file. Failures
 * are rethrown as QbException in both exec and add, and each finally closes its own connection.
 */
package belvomex.qbops;

import TalraVik.CommonUtils;
import TalraVik.PurchaseOrder;
import TalraVik.QbException;
import TalraVik.VendorRecord;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBOperation;

public class AddPurchaseOrder extends PurchaseOrderBase implements RSBOperation {
	private static String operationName = "addpo";

	public void exec(RSBContext context) throws RSBException {
		PurchaseOrder rhPurchaseOrder = new PurchaseOrder();
		try {
			openQBConnection(context, rhPurchaseOrder);
			add(context, rhPurchaseOrder);
		} catch (Exception e) {
			throw new QbException(e);
		} finally {
			closeQBConnection(context, rhPurchaseOrder);
		}
	}

	public String info() {
		StringBuffer buf = new StringBuffer();
		buf.append("<rsb:info                 desc='Adds a Purchase Order in QuickBooks. Not supported when using QuickBooks Online Edition."
				+ "'>");
		buf.append(namespaceHeader);
		buf.append(connectionInputs);
		buf.append(writeToFileInputSpec);
		buf.append("<input name=referencenumber     desc='Purchase Order reference number.'/>");
		buf.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem,linkedtxn'/>");
		buf.append(getInPurchaseOrderInfo());
		buf.append(customFieldInputSpec);
		buf.append(outputSchema);
		buf.append("</rsb:info>");
		return buf.toString();
	}

	private void add(RSBContext context, PurchaseOrder rhPo)
			throws RSBException {
		VendorRecord rhVendor = new VendorRecord();
		try {

			openQBConnection(context, rhVendor);

			// The check runs after the vendor connection is opened, so the missing-vendor error
			// still passes through the finally that closes it.
			if (CommonUtils.isEmpty(context.getInput("vendorname"))
					&& CommonUtils.isEmpty(context.getInput("vendorid"))) {
				throw new QbException("Vendor name or id is missing.");
			}
			// vendorname takes precedence; vendorid is used only when the name is empty.
			if (!CommonUtils.isEmpty(context.getInput("vendorname"))) {
				rhVendor.getByName(context.getInput("vendorname"));
				rhPo.setVendorName(context.getInput("vendorname"));
			} else {
				rhVendor.setId(context.getInput("vendorid"));
				rhPo.setVendorId(context.getInput("vendorid"));
			}
			// The vendor record's address is passed to inputAddress with the vendor prefix, so
			// after getByName it reflects the vendor that was looked up.
			rhPo.setVendorAddress(inputAddress(context, "vendor",
					rhVendor.getAddress()));
			getShipAddress(context, rhPo, "add");
			getOtherData(context, rhPo);
			getItemData(context, rhPo);
			logRequest(context, rhPo);
			if (CommonUtils.isEmpty(context.getInput("writetofile"))) {
				rhPo.finish();
				updateCustomFields(context, rhPo);
				pushPurchaseOrder(context, rhPo);
			} else {
				// write the full request to a file instead of sending it
				rhPo.addOption("FullRequest=True");
				this.writeToFile(context, rhPo.toRequestString());
			}
		} catch (Exception e) {
			throw new QbException(e);
		} finally {
			closeQBConnection(context, rhVendor);
		}
	}

	@Override
	protected int getJobType() {
		return 0;
	}
}
