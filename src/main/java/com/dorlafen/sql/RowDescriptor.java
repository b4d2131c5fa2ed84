package com.dorlafen.sql;

class RowDescriptor {
}
