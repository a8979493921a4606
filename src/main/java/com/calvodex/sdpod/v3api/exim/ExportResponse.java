/*
 * Response for an export operation that extends the shared result JSON with the produced file, the
 * export options and the list paging info. Each of the three parts is added only when its value is
 * non-null. The file is attached after construction through setResultFile.
 */
package com.calvodex.sdpod.v3api.exim;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.FileObject;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.Optional;

import org.json.JSONObject;

public class ExportResponse extends EntityOrRelationshipResponse {
	
	private final ListInfo listInfo;
	private final ExportInfo exportInfo;
	
	private FileObject resultFile;
	public ExportResponse(String entityOrRelationshipName, ListInfo listInfo, ExportInfo exportInfo, EntityMessages entityMessages) {
		super(entityOrRelationshipName, false);
		this.listInfo = listInfo;
		this.exportInfo = exportInfo;
		this.addMessages(entityMessages);
	}
	
	@Override
	public JSONObject getResultJSON(EntityOperation operation) {
		
		JSONObject toReturn = super.getResultJSON(operation);
		// The file goes under the entity or relationship name as {"result": file}, replacing
		// whatever the base JSON held under that key.
		Optional.ofNullable(resultFile).ifPresent(resultFile -> toReturn.put((super.entityOrRelationshipName), new JSONObject().put("result", resultFile.getAsJson())) );
		Optional.ofNullable(exportInfo).ifPresent(exportInfo -> toReturn.put("export_info", exportInfo.getExportInfoAsJSON()) );
		Optional.ofNullable(listInfo).ifPresent(listInfo -> toReturn.put("list_info", listInfo.getListInfo()) );
		
		return toReturn;
	}

	/**
	 * @return the resultFile
	 */
	public FileObject getResultFile() {
		return resultFile;
	}

	/**
	 * @param resultFile the resultFile to set
	 */
	public void setResultFile(FileObject resultFile) {
		this.resultFile = resultFile;
	}
	

}
