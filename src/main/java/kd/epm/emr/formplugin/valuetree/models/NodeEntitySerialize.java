/*
 * JSON-facing form of a tree node. It keeps content in three separately typed nullable fields
 * instead of one IDataDomain, so each concrete type is visible to a serializer, and it adds an
 * optional NodeConfig of relation settings.
 */
package kd.epm.emr.formplugin.valuetree.models;

import javax.annotation.Nullable;

public class NodeEntitySerialize extends BaseNode {
    private static final long serialVersionUID = 1L;
    /**
     * NodeConverter.toSerialize sets at most one of these three fields. toEntity reads them in the
     * order table, card, symbol.
     */
    @Nullable
    private CardDomain card;
    @Nullable
    private TableDomain table;
    @Nullable
    private SymbolNode symbol;
    /**
     * 关联配置
     */
    @Nullable
    private NodeConfig config;

    public NodeEntitySerialize() {
    }

    @Nullable
    public CardDomain getCard() {
        return this.card;
    }

    public void setCard(@Nullable CardDomain card) {
        this.card = card;
    }

    @Nullable
    public TableDomain getTable() {
        return this.table;
    }

    public void setTable(@Nullable TableDomain table) {
        this.table = table;
    }

    @Nullable
    public SymbolNode getSymbol() {
        return this.symbol;
    }

    public void setSymbol(@Nullable SymbolNode symbol) {
        this.symbol = symbol;
    }

    @Nullable
    public NodeConfig getConfig() {
        return this.config;
    }

    public void setConfig(@Nullable NodeConfig config) {
        this.config = config;
    }
}
