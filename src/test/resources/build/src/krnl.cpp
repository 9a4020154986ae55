void krnl() {}
