/*
 * Bundles the database connection details and the company and user codes into one Parcelable
 * value, so they can travel as an Intent extra between activities. The public constructor fills it
 * directly. writeToParcel and the private Parcel constructor flatten and rebuild it field by
 * field.
 */
package com.example.nucleu.testeprevenda;

import android.os.Parcel;
import android.os.Parcelable;

public class Conexao implements Parcelable {

    public String servidor;
    public String banco;
    public String usuario;
    public String senha;
    public String codEmpresa;
    public String codUsuario;

    public Conexao(String servidor,
    String banco,
    String usuario,
    String senha,
    String codEmpresa,
    String codUsuario){

        this.servidor = servidor;
        this.banco = banco;
        this.usuario = usuario;
        this.senha = senha;
        this.codEmpresa = codEmpresa;
        this.codUsuario = codUsuario;
    }

    /**
     * Reads in exactly the order writeToParcel writes: servidor, banco, usuario, senha,
     * codEmpresa, codUsuario; changing the order on one side alone silently swaps values.
     */
    private Conexao(Parcel from) {
        servidor = from.readString();
        banco = from.readString();
        usuario = from.readString();
        senha = from.readString();
        codEmpresa = from.readString();
        codUsuario = from.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(servidor);
        dest.writeString(banco);
        dest.writeString(usuario);
        dest.writeString(senha);
        dest.writeString(codEmpresa);
        dest.writeString(codUsuario);


    }

    /**
     * Android finds this static CREATOR by name when unmarshalling, and it delegates to the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<Conexao> CREATOR = new Parcelable.Creator<Conexao>() {
        @Override
        public Conexao createFromParcel(Parcel in) {
            return new Conexao(in);
        }

        @Override
        public Conexao[] newArray(int size) {
            return new Conexao[size];
        }
    };


}
