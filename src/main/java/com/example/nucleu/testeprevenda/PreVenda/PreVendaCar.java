package com.example.nucleu.testeprevenda.PreVenda;

public class PreVendaCar {

    private Long codigo;
    private String descricao;
    private String valor;
    private String qtd;
    private String subtotal;
    private String totalPre;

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

    public String getqtd() {
        return qtd;
    }

    public void setqtd(String qtd) {
        this.qtd = qtd;
    }

    public void setSubtotal(String subtotal) {
        this.subtotal = subtotal;
    }

    public String getTotalPre() {
        return totalPre;
    }

    public void setTotalPre(String totalPre) {
        this.totalPre = totalPre;
    }

    @Override
    public String toString() {
        return codigo + " - " + descricao.trim() + "\n" + qtd + " x R$ " + valor + " = R$ " + subtotal;
    }
}
