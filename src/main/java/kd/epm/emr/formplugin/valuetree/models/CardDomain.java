/*
 * Serializable holder for a card node's content: a nullable title and a nullable data string,
 * filled through the IDataDomain setters. NodeConverter tells it apart from SymbolNode, which has
 * the same shape, only by its class.
 */
package kd.epm.emr.formplugin.valuetree.models;

import javax.annotation.Nullable;

public class CardDomain implements IDataDomain<String> {
	private static final long serialVersionUID = 1L;
	@Nullable
     private String title;
     @Nullable
     private String data;

     public CardDomain() {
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
