/*
 * Holds the details of one file attached to an entity: the owning entity and its id, navigation
 * info, a file id, a name, a content type and an in-use flag. The setters return the same
 * instance, so calls can be chained. A file counts as valid only once it has a file id. The
 * two-argument constructor leaves the id, entity id and navigation info null and the content type
 * "text", so such a file stays invalid until setFileId is called.
 */
package com.calvodex.sdpod.v3api.io;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class APIFile
{
	protected Entity entity;
	protected Long entityId;
	protected NavigationInfo navigationInfo;
	protected String fileId;
	protected String fileName;
	/**
	 * Both constructors go through the six-argument one, which always overwrites this default, so
	 * passing a null content type there leaves the field null.
	 */
	protected String contentType = "text";
	/**
	 * Starts false and changes only through setInUse.
	 */
	protected boolean inUse = false;
	
	public APIFile(Entity entity, Long entityId, NavigationInfo navigationInfo, String fileId, String fileName, String contentType)
	{
		this.entity = entity;
		this.navigationInfo = navigationInfo;
		this.fileId = fileId;
		this.fileName = fileName;
		this.contentType = contentType;
		this.entityId = entityId;
	}
	
	public APIFile(Entity entity, String fileName)
	{
		this(entity, null, null, null, fileName, "text");
	}
	
	public Entity getEntity()
	{
		return entity;
	}
	
	public NavigationInfo getNavigationInfo()
	{
		return navigationInfo;
	}
	
	public String getFileId()
	{
		return fileId;
	}
	
	public String getFileName()
	{
		return fileName;
	}
	
	public String getContentType()
	{
		return contentType;
	}
	
	public Long getEntityId()
	{
		return entityId;
	}
	
	public APIFile setNavigationInfo(NavigationInfo navigationInfo)
	{
		this.navigationInfo = navigationInfo;
		return this;
	}
	
	public APIFile setFileId(String fileId)
	{
		this.fileId = fileId;
		return this;
	}
	
	public APIFile setFileName(String fileName)
	{
		this.fileName = fileName;
		return this;
	}
	
	public APIFile setContentType(String contentType)
	{
		this.contentType = contentType;
		return this;
	}
	
	public APIFile setEntityId(Long entityId)
	{
		this.entityId = entityId;
		return this;
	}
	
	/**
	 * Checks only the file id; the entity, name and content type may still be null on a valid
	 * file.
	 */
	public boolean isValidFile()
	{
		return fileId != null;
	}
	
	public boolean isInUse()
	{
		return inUse;
	}
	
	public APIFile setInUse(boolean inUse)
	{
		this.inUse = inUse;
		return this;
	}
}
