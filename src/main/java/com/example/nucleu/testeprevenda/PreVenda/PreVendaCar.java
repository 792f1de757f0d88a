/*
 * Extends the product row with quantity, line subtotal and pre-sale total, all kept as text, for
 * the lines of the cart.
 */
package com.example.nucleu.testeprevenda.PreVenda;

public class PreVendaCar extends PreVenda {

    private String qtd;
    private String subtotal;
    private String totalPre;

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
        // Gives a two-line label. For product 10 with qtd "2", valor "10.50" and subtotal "21.00",
        // this gives "10 - Arroz Tipo 1", then "2 x R$ 10.50 = R$ 21.00"; totalPre is not shown.
        return getCodigo() + " - " + getDescricao().trim() + "\n" + qtd + " x R$ " + getValor() + " = R$ " + subtotal;
    }
}
