-- A test design for the testbench printer: a loadable counter that notes when it reaches 7.
library ieee;
use ieee.std_logic_1164.all;
use ieee.numeric_std.all;

entity counter is
  port (
    clk  : in std_logic;
    rst  : in std_logic;
    d    : in std_logic_vector(3 downto 0);
    mode : in integer range 0 to 3;
    q    : out std_logic_vector(3 downto 0)
  );
end entity counter;

architecture rtl of counter is
  signal count : unsigned(3 downto 0);
begin
  process (clk)
  begin
    if rising_edge(clk) then
      if rst = '1' then
        count <= (others => '0');
      elsif mode = 1 then
        count <= unsigned(d);
      elsif mode = 2 then
        count <= count + 1;
      end if;
    end if;
  end process;
  q <= std_logic_vector(count);
  assert count /= "0111" report "counter reached 7" severity note;
end architecture rtl;
