BEGIN { print "package " pkg ";\n\npublic final class R {\n  private R() {}" }
{
  if ($2 != cur) { if (cur != "") print "  }"; cur = $2; slot++; n = 0; print "  public static final class " cur " {" }
  if ($1 == "int[]") print "    public static int[] " $3 " = " substr($0, index($0, "{")) ";"
  else if ($2 == "styleable") print "    public static int " $3 " = " $4 ";"
  else printf "    public static int %s = 0x%08x;\n", $3, 2134900736 + slot * 65536 + n++
}
END { if (cur != "") print "  }"; print "}" }
