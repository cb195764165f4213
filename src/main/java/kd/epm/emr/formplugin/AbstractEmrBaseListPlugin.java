/*
 * Sets the defaults shared by list plugins: which F7 fields the user memory keeps, and that every
 * inherited log write is followed by ITraceLog.setTraceLog, as in the form plugin base.
 */
package kd.epm.emr.formplugin;

import java.util.Collections;
import java.util.List;

import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

/**
 * 封装公共的方法和功能类
 */
public class AbstractEmrBaseListPlugin extends AbstractBaseListPlugin implements ITraceLog {

	@Override
	public UserMemoryBean initUserMemoryBean() {
		UserMemoryBean bean = super.initUserMemoryBean();
		// A null bean from the base is returned unchanged, so callers must handle null.
		if (bean != null) {
			bean.getProp().setF7Fields(userMemoryFields());
		}
		return bean;
	}

	/**
	 * Subclasses override this to choose the remembered F7 fields. By default only the domain
	 * field is kept.
	 */
	protected List<String> userMemoryFields() {
		return Collections.singletonList("domain");
	}

	@Override
	public void writeLog(IOperationTypeInfo opName, MultiLangEnumBridge opDescriotion) {
		super.writeLog(opName, opDescriotion);
		setTraceLog();
	}

	@Override
	public void writeLog(String entityNumber, String baseEntity, IOperationTypeInfo opName, Object[] primaryKeyValues) {
		super.writeLog(entityNumber, baseEntity, opName, primaryKeyValues);
		setTraceLog();
	}
}
