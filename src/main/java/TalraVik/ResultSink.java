/*
 * Declares the callbacks a result consumer receives: info, warning, error, progress and notice
 * reports, writes of records, namespaces, meta, items, tables, blobs and flagged values, and the
 * endBatch, setLimit and onComplete signals.
 */
package TalraVik;

/**
 * All 15 methods are abstract with no defaults, so a concrete implementer must define every one.
 */
public interface ResultSink {
	void notifyInfo(String keyField, int dataIndex, String valueField);

	void notifyWarning(int dataIndex, String keyField);

	void notifyError(int category, String keyField);

	void onComplete();

	void notifyProgress(int dataIndex, String keyField);

	void notifyNotice(int category, String keyField);

	void writeRecord(String dataField, String schemaField, String keyField, String valueField, int dataIndex, String leftField,
							String rightField, String keyField2, String dataField2, String schemaField2);

	void writeNamespace(String dataField, String keyField, String valueField, int dataIndex, String schemaField);

	void writeMeta(String dataField, String keyField, boolean[] boolArray);

	void writeItem(String dataField, String keyField, String valueField, String schemaField, boolean[] boolArray);

	void endBatch();

	void setLimit(int dataIndex);

	void writeTable(int dataField, String keyField, String valueField, String schemaField, String bindingField, String[] stringArray,
							String keyField2, long dataField2, boolean[] boolArray);

	void writeBlob(int dataField, String keyField, String valueField, long dataField2, int dataField3, byte[] byteArray, boolean[] boolArray);

	void writeFlagged(int dataField, String keyField, String valueField, boolean boolField);
}
