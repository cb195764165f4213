/*
 * Serializable holder for a symbol node's content: a nullable title and a nullable data string.
 * Its shape matches CardDomain, and NodeConverter separates the two only by class.
 */
package kd.epm.emr.formplugin.valuetree.models;

import javax.annotation.Nullable;

public class SymbolNode implements IDataDomain<String> {
	private static final long serialVersionUID = 1L;
	@Nullable
    private String title;
    @Nullable
    private String data;

    public SymbolNode() {
    }

    @Override
    @Nullable
    public String getTitle() {
        return this.title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Nullable
    @Override
    public String getData() {
        return this.data;
    }

    @Override
    public void setData(String data) {
        this.data = data;
    }

}
