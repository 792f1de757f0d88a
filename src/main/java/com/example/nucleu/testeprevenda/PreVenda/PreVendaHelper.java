/*
 * Writes PreVenda data into the activity's item form and a PreVendaCar running total into its
 * total label. It uses views looked up once in the constructor, so the activity must have called
 * setContentView first.
 */
package com.example.nucleu.testeprevenda.PreVenda;

import android.widget.EditText;
import android.widget.TextView;

import com.example.nucleu.testeprevenda.R;

import java.io.Serializable;
import java.text.NumberFormat;

public class PreVendaHelper  implements Serializable {
    /**
     * Uses the device's default currency format. The activity's save handler strips this output
     * back to a plain number.
     */
    NumberFormat formato = NumberFormat.getCurrencyInstance();
    private final EditText campoCodigoPro;
    private final EditText campoedtDescricaoPro;
    private final EditText campoedtValorPro;
    private final TextView txtTotalPre;
    private PreVenda venda;

    public PreVendaHelper(PreVendaActivity activity){
        campoCodigoPro = activity.findViewById(R.id.edtCodigoPro);
        campoedtDescricaoPro = activity.findViewById(R.id.edtDescricaoPro);
        campoedtValorPro = activity.findViewById(R.id.edtValorPro);
        txtTotalPre = activity.findViewById(R.id.txtTotalPre);
        venda = new PreVenda();
    }

    public void preencheFormulario(PreVenda venda){
        campoCodigoPro.setText(venda.getCodigo().toString().trim());
        campoedtDescricaoPro.setText(venda.getDescricao().trim());
        campoedtValorPro.setText(venda.getValor());
        this.venda = venda;
    }

    public void preencheTotal(PreVendaCar carrega){
        // getTotalPre holds a Double string such as '15.5', which is formatted as currency, for
        // example 'R$ 15,50' in a Brazilian locale.
        txtTotalPre.setText(formato.format(Double.parseDouble(carrega.getTotalPre())));
    }
}
