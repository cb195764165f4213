/*
 * Converts between NodeEntity, which holds its content as one IDataDomain, and
 * NodeEntitySerialize, which keeps content in separate card, table and symbol fields for JSON.
 * Both directions copy id, type, name, parentId, expanded, position and number field by field.
 * Neither direction reads or writes NodeEntitySerialize's config.
 */
package kd.epm.emr.formplugin.valuetree.models;

public class NodeConverter {

    /**
     * JSON序列化使用的节点实体类
     */
    public static NodeEntitySerialize toSerialize(NodeEntity node) {
        NodeEntitySerialize res = new NodeEntitySerialize();
        res.setId(node.getId());
        res.setType(node.getType());
        res.setName(node.getName());
        res.setParentId(node.getParentId());
        res.setExpanded(node.getExpanded());
        res.setPosition(node.getPosition());
        res.setNumber(node.getNumber());
        // The instanceof chain puts the same domain instance into at most one of table, card and
        // symbol. A null domain, or one of any other class, leaves all three null.
        if (node.getDataDomain() != null) {
            if (node.getDataDomain() instanceof TableDomain) {
                res.setTable((TableDomain) node.getDataDomain());
            } else if (node.getDataDomain() instanceof CardDomain) {
                res.setCard((CardDomain) node.getDataDomain());
            } else if (node.getDataDomain() instanceof SymbolNode) {
                res.setSymbol((SymbolNode) node.getDataDomain());
            }
        }
        return res;
    }

    /**
     * 前端使用的节点实体类
     */
    public static NodeEntity toEntity(NodeEntitySerialize node) {
        NodeEntity res = new NodeEntity();
        res.setId(node.getId());
        res.setType(node.getType());
        res.setName(node.getName());
        res.setParentId(node.getParentId());
        res.setExpanded(node.getExpanded());
        res.setNumber(node.getNumber());
        res.setPosition(node.getPosition());

        // Only the first non-null field is used, checked as table, then card, then symbol, so a
        // node carrying both a table and a card becomes a table node. Each branch builds a new
        // domain object and sets its values into it.
        if (node.getTable() != null) {
            TableDomain table = new TableDomain();
            table.setRows(node.getTable().getRows());
            table.setColumns(node.getTable().getColumns());
            table.setData(node.getTable().getData());
            res.setDataDomain(table);
        } else if (node.getCard() != null) {
            CardDomain card = new CardDomain();
            card.setTitle(node.getCard().getTitle());
            card.setData(node.getCard().getData());
            res.setDataDomain(card);
        } else if (node.getSymbol() != null) {
            SymbolNode symbol = new SymbolNode();
            symbol.setTitle(node.getSymbol().getTitle());
            symbol.setData(node.getSymbol().getData());
            res.setDataDomain(symbol);
        }
        return res;
    }
}
