/*
 * Holds one product row as the screens use it: code, description and price kept as text. For
 * example, code 10, description "Arroz Tipo 1 " and valor "10.50" give "10 - Arroz Tipo 1 - R$
 * 10.50".
 */
package com.example.nucleu.testeprevenda.PreVenda;

public class PreVenda {

    private Long codigo;
    private String descricao;
    private String valor;

    public Long getCodigo() {
        return codigo;
    }

    public void setCodigo(Long codigo) {
        this.codigo = codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    @Override
    public String toString() {
        // descricao must be set before this runs, because trim on null throws
        // NullPointerException; a null codigo or valor only prints as "null".
        return codigo + " - " + descricao.trim() + " - R$ " + valor;
    }
}
