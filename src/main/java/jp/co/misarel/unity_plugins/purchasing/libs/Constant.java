/*
 * Holds the inputs from which SecurityUtil.getPublicKey assembles the billing public key. SEQULET
 * is the second argument to every CryptUtils.decrypt call there, and the other ten strings are
 * decrypted and joined in an order fixed by that method, not by their order here.
 */
package jp.co.misarel.unity_plugins.purchasing.libs;

public class Constant {
    /**
     * Shared by all ten decrypt calls, so changing it affects every segment at once.
     */
    public static final String SEQULET = "K1GzIA1e";

    /**
     * Fourth segment in the assembled key, though declared first; CHFUIQLE below is the last.
     */
    public static final String RUAYALGB = "81ea366d58f6ed5772976028d94d1f56cd903d4a3e722597224ba6ed5ccc60c6f622295a5d54c7238e3a3d6bd000b651";
    public static final String CHFUIQLE = "32bb5a67e9e6432abfaed3db7b0959c64889b30d2d3d68cc9ea54ebefdcd1f2d8e3a3d6bd000b651";

    public static final String FJLAKOAL = "3c19adb9c855f7c8d651ba67f280f0f4336887eda417a5d7fda1711a15adfd7fa5485cc97e43dc398e3a3d6bd000b651";

    public static final String AJLAFADL = "f3890a0184e2b8a5ac314fc5aad7932c9ff39d3d108cd258adf816d333f4e1da3a78c326b4eb65708e3a3d6bd000b651";

    public static final String BAGLQELA = "43bb154db494a5910b0cfe5373418579b49a806508670f5dbd1a6b634f70ece57c7a59aba17ea3d18e3a3d6bd000b651";

    public static final String QYUGPDLB = "42c01c04f8d0980e62030951a1afa2b54b9316fa5cb94cba7d07dd51913146e35db2ed4ceae9b05f8e3a3d6bd000b651";

    public static final String PQYANGBL = "120f1bdb2260ed066676bbb35e5fb83cc822489bc152feaab3b870268ff6000ddb8d7f465e5acfd68e3a3d6bd000b651";

    public static final String TRYBAODA = "390b2d883249b7e05e7436e4b87bc4973ca297e8c9ce7e38dd81664ce29c6a506f36803eaa10b9db8e3a3d6bd000b651";

    public static final String DGSJHSJF = "7482fb675b6c6fcbfab70243f83a43c711eb385dc0628328400752d1522113e7d657daddaea49c468e3a3d6bd000b651";

    public static final String UDJALGAB = "c6cd4eaa37f536eae7902ad8dfbc7c66f810eea8ddcfcf00a234aba4f579ccdb6526dd5acd0b292f8e3a3d6bd000b651";
}
