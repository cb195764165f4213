/*
 * Adds two helpers to the shared base form plugin. One attaches a single before-F7-select listener
 * to several basedata fields given by key. The other runs after either inherited log write and
 * pushes the operation log info cached on the current thread into the OLAP trace through
 * ITraceLog.setTraceLog.
 */
package kd.epm.emr.formplugin;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.epbs.common.annotation.AppMark;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/**
 * 封装公共的方法和功能类
 */
public class AbstractEmrBaseFormPlugin extends AbstractBaseFormPlugin implements ITraceLog{

	@AppMark
	public void addF7SelectListener(BeforeF7SelectListener listener,String... keys) {
		// A null varargs array adds nothing. An empty array also adds nothing, because the loop
		// never runs.
		if(keys==null) {
			return;
		}
		for(String ckey:keys) {
			// Every key is assumed to name a basedata edit control. Keys with no control on the
			// form are skipped.
			BasedataEdit basedataEdit = (BasedataEdit)this.getControl(ckey);
			if(basedataEdit!=null) {
				basedataEdit.addBeforeF7SelectListener(listener);
			}
		}
	}

	@Override
	public void writeLog(IOperationTypeInfo opName, MultiLangEnumBridge opDescriotion) {
		super.writeLog(opName, opDescriotion);
		// The base log is written first and the trace is set after it.
		setTraceLog();
	}

	@Override
	public void writeLog(String entityNumber, String baseEntity, IOperationTypeInfo opName, Object[] primaryKeyValues) {
		super.writeLog(entityNumber, baseEntity, opName, primaryKeyValues);
		setTraceLog();
	}

}
